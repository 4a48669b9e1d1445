/*
 * Shows the shared history as a list. A long press on a row opens a context menu that copies the
 * entry's result to the clipboard or passes it back to the calling activity as a memory value. An
 * options menu clears the history. The adapter reads straight from the CalculatorHistory
 * singleton, so after clearing a notifyDataSetChanged call is enough to refresh the list. A value
 * passed back goes as an extra under MEMORY_VALUE on the launching intent, with result code
 * MEMORY_CONTENT_AVAILABLE.
 */
package de.velvatec.calc.history;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import de.velvatec.calc.R;

import java.text.DecimalFormatSymbols;

public class CalculatorHistoryActivity extends ListActivity {

	private ListView listView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CalculatorHistory history = CalculatorHistory.getInstance(this);
		listView = getListView();
		
		ListAdapter adapter = new CalculatorHistoryListAdapter(this, history, R.layout.history_item);
		setListAdapter(adapter);
	
		// A long press on a row now calls onCreateContextMenu, which fills in
		// history_context_menu.
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.history_context_menu, menu);
		menu.setHeaderTitle(R.string.context_menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
        // info.position indexes the adapter, and the adapter maps that position directly to the
        // same position in the history list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CalculatorHistoryEntry contextEntry = (CalculatorHistoryEntry) listView.getAdapter().getItem(info.position);

        switch (item.getItemId()) { 
    	    case R.id.copy_history:
    			ClipboardManager clipboardManager = (ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
    			clipboardManager.setText(contextEntry.getResult());
    			Toast toast = Toast.makeText(getApplicationContext(), R.string.Copied, Toast.LENGTH_LONG);
    			toast.show();
    			break;
    	    case R.id.history_to_memory:
    	    	// The intent that started this activity is reused to carry the result.
    	    	Intent result = getIntent();
    	    	try {
    	    		// Results are stored as displayed ("1,234", "\u22125"); those that do not parse
    	    		// as a number, such as "Error", are silently skipped and no result is set.
    	    		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    	    		Double res = Double.parseDouble(contextEntry.getResult().replace('\u2212', '-')
    	    				.replace(String.valueOf(symbols.getGroupingSeparator()), "")
    	    				.replace(symbols.getDecimalSeparator(), '.'));
    	    		result.putExtra(MEMORY_VALUE, res);
    	    		// setResult only records the result; the caller gets it when this activity
    	    		// finishes.
    	    		setResult(MEMORY_CONTENT_AVAILABLE, result);
    	    	} catch (NumberFormatException e) {
    	    	}
    	    	break;
    	    default:
    	    	// Items this activity does not handle go to the base class, and its return value
    	    	// becomes the result.
    	    	handled = super.onContextItemSelected(item);
    	    	break;
		}
        return handled;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.history_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clearHistory) { 
			CalculatorHistory history = CalculatorHistory.getInstance(this);
			history.clear();
			CalculatorHistoryListAdapter adapter = (CalculatorHistoryListAdapter)getListAdapter(); 
			adapter.notifyDataSetChanged();
		}
		// Returns true for every item, including items other than clearHistory.
		return true;
	}
	
	/**
	 * This result code is set only when the selected result parsed as a number.
	 */
	public static final int MEMORY_CONTENT_AVAILABLE = 1;
	public static final String MEMORY_VALUE = "MEMORY_VALUE";
}
