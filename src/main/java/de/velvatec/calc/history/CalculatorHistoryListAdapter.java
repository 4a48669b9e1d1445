/*
 * Adapts CalculatorHistory to a list view without copying it: the count, the items and the row
 * text are all read live from the history. The ArrayAdapter's own array, which starts empty, is
 * never used. Each row shows "expression = result" in its HistoryExpression text view and reuses a
 * recycled row when one is passed in.
 */
package de.velvatec.calc.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.velvatec.calc.R;

public class CalculatorHistoryListAdapter extends ArrayAdapter<CalculatorHistoryEntry> {

	private CalculatorHistory history;
	private Context context;

	public CalculatorHistoryListAdapter(Context context, CalculatorHistory history,
			int textViewResourceId) {
		super(context, textViewResourceId);
		this.history = history;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return history.getCount();
	}
	
	@Override
	public CalculatorHistoryEntry getItem(int position) {
		return history.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift whenever a new entry is added at the front.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
	    LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if(row==null)
	    {
	      row = inflater.inflate(R.layout.history_item, parent, false);
	    }
	    
	    TextView expressionView = (TextView)row.findViewById(R.id.HistoryExpression);
	    CalculatorHistoryEntry entry = history.get(position);
	    // For example, an entry with expression "2+3" and result "5" shows as "2+3 = 5".
	    expressionView.setText(entry.getExpression()+" = "+entry.getResult());
	    
	    return row;
	}

}
