/*
 * Runs the calculator screen. Key presses build an infix expression as text in the result field.
 * The equals key, a shake or a memory key then hands that text to the arity Symbols evaluator and
 * writes back a formatted result. A few fields (lastKey, openParens, openMinus, isError,
 * isFinalResult) carry the expression's state between presses and decide whether a key appends,
 * replaces the end of the text or is ignored. These fields are saved in onSaveInstanceState and
 * restored in onCreate. Display text uses the locale's separators and is turned back into plain
 * '.' notation before evaluation, while preferences and child activities feed in theme, angle
 * unit, constants and history values.
 */
package de.velvatec.calc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.velvatec.calc.constants.ConstantsListActivity;
import de.velvatec.calc.history.CalculatorHistory;
import de.velvatec.calc.history.CalculatorHistoryActivity;
import de.velvatec.calc.history.CalculatorHistoryEntry;
import de.velvatec.utils.ShakeDetector;
import de.velvatec.utils.ShakeHandler;
import de.velvatec.widgets.FlingableViewFlipper;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

/**
 * Listens for clicks on every keypad button and on the about dialog's close button, for the error
 * dialog's button, and for long presses on the clear and pi keys. As ShakeHandler it evaluates the
 * expression on a shake.
 */
public class CalculatorMainActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener,
        View.OnLongClickListener, ShakeHandler {

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell which child activity returned.
     */
    private static final int CONSTANTS_ACTIVITY_CODE = 347;
    private static final int PREFERENCE_ACTIVITY_CODE = 346;
    private static final int HISTORY_ACTIVITY_CODE = 345;

    /**
     * True while the second-function layer (hyperbolic functions, M- and MC) is shown; onClick
     * turns it off again on any key other than SHIFT, so the layer lasts for one key press.
     */
    private boolean isSecondaryFunctions;

    /**
     * Values held in angleMode; 0 is none of them and marks that readPreferences has not chosen a
     * unit yet.
     */
    private static final int ANGLE_MODE_GRADS = 3;
    private static final int ANGLE_MODE_DEGREE = 2;
    private static final int ANGLE_MODE_RADIAN = 1;
    /**
     * Dialog ids used with showDialog and onCreateDialog.
     */
    private static final int ERROR_DIALOG = 1;
    private static final int ABOUT_DIALOG = 2;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; RESULT must be present for
     * any of them to be restored.
     */
    private static final String LAST_KEY = "LAST_KEY";
    private static final String PARENS = "PARENS";
    private static final String RESULT = "Result";
    private static final String OPEN_MINUS = "OPEN_MINUS";
    private static final String ANGLE_MODE = "ANGLE_MODE";
    private static final String MEMORY = "MEMORY";
    private static final String IS_FINAL = "IS_FINAL";
    private static final String IS_ERROR = "IS_ERROR";
    private static final String IS_SECONDARY = "IS_SECONDARY";
    private static final String HAS_MEMORY = "HAS_MEMORY";

    /**
     * Function names recognised by isFunction, so that deleting a '(' also deletes the name in
     * front of it and 'sin(' goes as a whole.
     */
    private static Set<String> FUNCTIONS = new HashSet<String>();

    
    static {
        FUNCTIONS.add("sin");
        FUNCTIONS.add("cos");
        FUNCTIONS.add("tan");
        FUNCTIONS.add("asin");
        FUNCTIONS.add("acos");
        FUNCTIONS.add("atan");
        FUNCTIONS.add("log");
        FUNCTIONS.add("ln");
        FUNCTIONS.add("sqrt");

        FUNCTIONS.add("sinh");
        FUNCTIONS.add("cosh");
        FUNCTIONS.add("tanh");
        FUNCTIONS.add("asinh");
        FUNCTIONS.add("acosh");
        FUNCTIONS.add("atanh");
        FUNCTIONS.add("abs");
    }

    /**
     * Number of '(' not yet closed; evaluateExpression appends this many ')' and the ParenClose
     * key is accepted only while it is positive.
     */
    private int openParens = 0;
    /**
     * Last logical key. Digits and symbols are kept as typed, '/' and '*' stand for the displayed
     * division and multiplication signs, '=' follows an evaluation or memory store, and ' ' marks
     * the start or a position right after a function name.
     */
    private char lastKey = ' ';
    private boolean isError; // true in case of an error
    private boolean isFinalResult; // true in case of a numeric result of +/- infinity
    private int angleMode;
    /**
     * Minus signs entered since the last other key; the Minus key is accepted only while this is
     * below one, so two minus signs never follow each other.
     */
    private int openMinus = 0;
    private double memoryContent = 0;
    private boolean hasMemoryContent = false;

    /**
     * Started in onResume with this activity as handler and stopped in onPause, each only while
     * shaking is enabled.
     */
    private ShakeDetector shaker = new ShakeDetector();

    /**
     * Locale symbols read in onCreate; the dot key shows decimalSeparator, and formatDouble and
     * evaluateExpression convert between these and plain notation.
     */
    private char decimalSeparator;
    private char groupingSeparator;
    private int groupingSize;
    private boolean enableGrouping = true;
    private boolean enableShake = true;
    private boolean enableHapticFeedback = true;
    private String themePreference;
    private String previousThemePreference;
    private int versionNumber;

    /**
     * Cache for getDigits, filled from the result view's width on first use.
     */
    private boolean digitsInitialized = false;
    private int digits;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale symbols are read first because the dot key label and all number formatting
        // depend on them.
        DecimalFormatSymbols defaultSymbols = new DecimalFormatSymbols();
        decimalSeparator = defaultSymbols.getDecimalSeparator();
        groupingSeparator = defaultSymbols.getGroupingSeparator();
        DecimalFormat decimalDefault = new DecimalFormat();
        groupingSize = decimalDefault.getGroupingSize();

        // Preferences and theme are set before super.onCreate and setContentView, since a theme
        // only affects views inflated after it is set; previousThemePreference lets
        // onActivityResult detect a change.
        readPreferences();
        previousThemePreference = themePreference;
        if (themePreference.equals("elegant")) {
            setTheme(R.style.Theme_Elegant);
        }
        else if (themePreference.equals("classic")) {
            setTheme(R.style.Theme_Classic);
        }
        else {
            setTheme(R.style.Theme_Colorful);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        FlingableViewFlipper workspace = (FlingableViewFlipper) findViewById(R.id.Workspace);
        TextView resultTextView = (TextView) findViewById(R.id.Result);

        // Restores the state saved in onSaveInstanceState, with radians as fallback for the angle
        // mode; without saved state the display starts at '0'.
        if (savedInstanceState != null && savedInstanceState.containsKey(RESULT)) {
            resultTextView.setText(savedInstanceState.getString(RESULT));
            isError = savedInstanceState.getBoolean(IS_ERROR);
            isFinalResult = savedInstanceState.getBoolean(IS_FINAL);
            openParens = savedInstanceState.getInt(PARENS);
            lastKey = savedInstanceState.getChar(LAST_KEY);
            openMinus = savedInstanceState.getInt(OPEN_MINUS);
            memoryContent = savedInstanceState.getDouble(MEMORY);
            hasMemoryContent = savedInstanceState.getBoolean(HAS_MEMORY);
            angleMode = savedInstanceState.getInt(ANGLE_MODE, ANGLE_MODE_RADIAN);
            isSecondaryFunctions = savedInstanceState.getBoolean(IS_SECONDARY);
        } else {
            resultTextView.setText("0");
        }

        // install button event handler
        for (int k = 0; k < workspace.getChildCount(); k++) {
            ViewGroup v = (ViewGroup) workspace.getChildAt(k);
            for (int i = 0; i < v.getChildCount(); i++) {
                if(v.getChildAt(i) instanceof ViewGroup){
                    ViewGroup vgroup = (ViewGroup) v.getChildAt(i);
                    for (int j = 0; j < vgroup.getChildCount(); j++) {
                        Button bt = (Button) vgroup.getChildAt(j);
                        bt.setOnClickListener(this);
                    }
                }else{
                    Button bt = (Button) v.getChildAt(i);
                    bt.setOnClickListener(this);
                }
            }
        }

        // Brings key visibility in line with the restored shift state.
        if (isSecondaryFunctions) {
            showSecondaryKeys();
        } else {
            showPrimaryKeys();
        }

        // Only these three keys handle long presses: both clear keys clear everything and pi opens
        // the constants list.
        Button clearBtn = (Button) findViewById(R.id.Clear);
        clearBtn.setLongClickable(true);
        clearBtn.setOnLongClickListener(this);
        Button clearBtn2 = (Button) findViewById(R.id.CLEAR2);
        clearBtn2.setLongClickable(true);
        clearBtn2.setOnLongClickListener(this);
        Button piBtn = (Button) findViewById(R.id.PI);
        piBtn.setLongClickable(true);
        piBtn.setOnLongClickListener(this);

        // The dot key's label is the locale decimal separator, which is also the character stored
        // in lastKey when it is pressed.
        Button dotBtn = (Button) findViewById(R.id.Dot);
        dotBtn.setText(Character.toString(decimalSeparator));

        Button powerBtn = (Button) findViewById(R.id.POWER);
        powerBtn.setText(Html.fromHtml("y<sup><small>x</small></sup>"));

        Button rootBtn = (Button) findViewById(R.id.ROOT);
        rootBtn.setText(Html.fromHtml("y<sup><small>1/x</small></sup>"));
        
        Button shiftBtn = (Button) findViewById(R.id.SHIFT);
        shiftBtn.setText(Html.fromHtml("2<sup><small>nd</small></sup>"));

        // MEM indicator is visible only while memory holds a value.
        TextView resultMem = (TextView) findViewById(R.id.MEM);
        resultMem.setVisibility(hasMemoryContent ? View.VISIBLE : View.INVISIBLE);

        // Tapping the angle label cycles the unit just like the DRG key.
        TextView angleModeTV = (TextView) findViewById(R.id.RADDEG);
        angleModeTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cycleAngleMode();
            }
        });

        // A long press on the result opens the context menu with the copy entry.
        registerForContextMenu(resultTextView);

        // choose default mode
        if (angleMode == ANGLE_MODE_RADIAN) {
            setRAD();
        } else if (angleMode == ANGLE_MODE_DEGREE) {
            setDEG();
        } else {
            setGRAD();
        }
    }

    /**
     * Second layer: M- and MC replace M+ and MS, hyperbolic keys replace the plain trigonometric
     * and inverse ones, and the shift indicator appears. showPrimaryKeys undoes each of these
     * changes.
     */
    private void showSecondaryKeys() {
        Button memplus = (Button) findViewById(R.id.MEMPlus);
        memplus.setVisibility(View.GONE);
        Button memminus = (Button) findViewById(R.id.MEMMinus);
        memminus.setVisibility(View.VISIBLE);
        Button memstore = (Button) findViewById(R.id.MEMS);
        memstore.setVisibility(View.GONE);
        Button memclear = (Button) findViewById(R.id.MEMC);
        memclear.setVisibility(View.VISIBLE);
        
        Button sinus = (Button) findViewById(R.id.Sinus);
        sinus.setVisibility(View.GONE);
        Button cosinus = (Button) findViewById(R.id.Cosinus);
        cosinus.setVisibility(View.GONE);
        Button tangens = (Button) findViewById(R.id.Tangens);
        tangens.setVisibility(View.GONE);

        Button sinusH = (Button) findViewById(R.id.SinusH);
        sinusH.setVisibility(View.VISIBLE);
        Button cosinusH = (Button) findViewById(R.id.CosinusH);
        cosinusH.setVisibility(View.VISIBLE);
        Button tangensH = (Button) findViewById(R.id.TangensH);
        tangensH.setVisibility(View.VISIBLE);

        Button arcsin = (Button) findViewById(R.id.ASIN);
        arcsin.setVisibility(View.GONE);
        Button arccos = (Button) findViewById(R.id.ACOS);
        arccos.setVisibility(View.GONE);
        Button arctan = (Button) findViewById(R.id.ATAN);
        arctan.setVisibility(View.GONE);

        Button arcsinH = (Button) findViewById(R.id.ASINH);
        arcsinH.setVisibility(View.VISIBLE);
        Button arccosH = (Button) findViewById(R.id.ACOSH);
        arccosH.setVisibility(View.VISIBLE);
        Button arctanH = (Button) findViewById(R.id.ATANH);
        arctanH.setVisibility(View.VISIBLE);
        
        TextView shiftstate = (TextView) findViewById(R.id.Shiftstate);
        shiftstate.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the first layer; the shift indicator is made INVISIBLE rather than GONE, so it keeps
     * its space in the layout.
     */
    private void showPrimaryKeys() {
        Button memplus = (Button) findViewById(R.id.MEMPlus);
        memplus.setVisibility(View.VISIBLE);
        Button memminus = (Button) findViewById(R.id.MEMMinus);
        memminus.setVisibility(View.GONE);
        Button memclear = (Button) findViewById(R.id.MEMC);
        memclear.setVisibility(View.GONE);
        Button memstore = (Button) findViewById(R.id.MEMS);
        memstore.setVisibility(View.VISIBLE);

        Button sinus = (Button) findViewById(R.id.Sinus);
        sinus.setVisibility(View.VISIBLE);
        Button cosinus = (Button) findViewById(R.id.Cosinus);
        cosinus.setVisibility(View.VISIBLE);
        Button tangens = (Button) findViewById(R.id.Tangens);
        tangens.setVisibility(View.VISIBLE);

        Button sinusH = (Button) findViewById(R.id.SinusH);
        sinusH.setVisibility(View.GONE);
        Button cosinusH = (Button) findViewById(R.id.CosinusH);
        cosinusH.setVisibility(View.GONE);
        Button tangensH = (Button) findViewById(R.id.TangensH);
        tangensH.setVisibility(View.GONE);

        Button arcsin = (Button) findViewById(R.id.ASIN);
        arcsin.setVisibility(View.VISIBLE);
        Button arccos = (Button) findViewById(R.id.ACOS);
        arccos.setVisibility(View.VISIBLE);
        Button arctan = (Button) findViewById(R.id.ATAN);
        arctan.setVisibility(View.VISIBLE);

        Button arcsinH = (Button) findViewById(R.id.ASINH);
        arcsinH.setVisibility(View.GONE);
        Button arccosH = (Button) findViewById(R.id.ACOSH);
        arccosH.setVisibility(View.GONE);
        Button arctanH = (Button) findViewById(R.id.ATANH);
        arctanH.setVisibility(View.GONE);
        
        TextView shiftstate = (TextView) findViewById(R.id.Shiftstate);
        shiftstate.setVisibility(View.INVISIBLE);
    }

    /**
     * Estimates how many digits fit by measuring fifteen '8' characters with the view's paint and
     * dividing the inner width by the average width. For example, a 480 px view with 20 px padding
     * on each side and a 300 px test string gives 440 / 20 = 22 characters.
     */
    private int measureMaxDigits(TextView result) {
        int resultWidth = result.getWidth();
        int paddingLeft = result.getTotalPaddingLeft();
        int paddingRight = result.getTotalPaddingRight();
        int availableWidth = resultWidth - paddingLeft - paddingRight;
        String testString = "888888888888888";
        double testStringLength = result.getPaint().measureText(testString);
        double widthPerChar = testStringLength / 15;
        int maxNumOfChars = (int) (availableWidth / widthPerChar);
        return maxNumOfChars;
    }

    /**
     * Central key handler. Each press resets the text colour (negative results are red) and wipes
     * a display showing an infinite result. It then gives haptic feedback if enabled and drops the
     * second layer unless SHIFT itself was pressed. The switch then applies the key's rule to the
     * display and to lastKey, openParens and openMinus.
     */
    public void onClick(View v) {
        final TextView result = (TextView) findViewById(R.id.Result);
        result.setTextColor(Color.WHITE);

        if (isFinalResult) {
            result.setText("0");
            isFinalResult = false;
        }

        if (enableHapticFeedback) {
            result.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            Log.d("Calc", "Haptic feedback");
        }

        if (isSecondaryFunctions && v.getId() != R.id.SHIFT) {
            isSecondaryFunctions = false;
            showPrimaryKeys();
        }
        
        switch (v.getId()) {
            case R.id.CloseAbout:
                dismissDialog(ABOUT_DIALOG);
                break;

            // After '=' a digit starts a new expression; appendKeyReplacingInitial swaps a lone
            // '0' for the digit, so '0' then '7' reads '7'.
            case R.id.Seven:
            case R.id.Eight:
            case R.id.Nine:
            case R.id.Four:
            case R.id.Five:
            case R.id.Six:
            case R.id.One:
            case R.id.Two:
            case R.id.Three:
            case R.id.Zero:
                if (lastKey == '=') {
                    result.setText("0");
                }
                appendKeyReplacingInitial(result, v);
                lastKey = ((Button) v).getText().charAt(0);
                openMinus = 0;
                break;

            // An operator right after another operator replaces it, so '5+' then divide gives
            // '5÷'; otherwise the division sign is appended and the cursor is moved to the end.
            case R.id.Divide:
                if (!isError) {
                    if (isOperator(lastKey)) {
                        replaceLastWithKey(result, "\u00F7");
                    } else {
                        result.setText(result.getText().toString() + "\u00F7");
                        EditText editText = (EditText) result;
                        editText.setSelection(result.getText().length());
                    }
                }
                lastKey = '/';
                openMinus = 0;
                break;
                
            // SHIFT toggles the layer and is the only key that the reset above leaves alone.
            case R.id.SHIFT:
                if (isSecondaryFunctions) {
                    isSecondaryFunctions = false;
                    showPrimaryKeys();
                } else {
                    isSecondaryFunctions = true;
                    showSecondaryKeys();
                }
                break;
            
            // While an expression is being edited, a short press removes its end through
            // replaceLastWithKey with an empty key, e.g. '12+' becomes '12' and lastKey becomes
            // '2'. A one-character display, an error or a just-evaluated result is cleared
            // completely instead.
            case R.id.CLEAR2:
            case R.id.Clear:
                if (result.getText().length() > 1 && !isError && lastKey != '=') {
                    replaceLastWithKey(result, "");

                    if (result.getText().length() > 0) {
                        lastKey = result.getText().charAt(result.getText().length() - 1);
                    } else {
                        lastKey = ' ';
                    }
                } else {
                    clear();
                }
                break;

            // Same rule as divide, recorded in lastKey as '*'.
            case R.id.Multiply:
                if (!isError) {
                    if (isOperator(lastKey)) {
                        replaceLastWithKey(result, "\u00D7");
                    } else {
                        result.setText(result.getText().toString() + "\u00D7");
                        EditText editText = (EditText) result;
                        editText.setSelection(result.getText().length());
                    }
                }
                lastKey = '*';
                openMinus = 0;
                break;

            case R.id.MEMR:
                if (hasMemoryContent) {
                    // Memory recall is only inserted where a number may start. After '=' the
                    // display is first reset to "0" so that the recalled value replaces it.
                    if (isOperator(lastKey) || lastKey == '(' || lastKey == '=' || lastKey == ' ') {
                        if (lastKey == '=') {
                            result.setText("0");
                        }

                        // Formats the stored value within getDigits() characters and drops a
                        // trailing '.0', so 5.0 becomes '5'. Finite values then get grouping, the
                        // Unicode minus sign and locale separators, as in formatDouble.
                        String valueString = Util.doubleToString(memoryContent, getDigits(), 1);
                        if (valueString.endsWith(".0")) {
                            valueString = valueString.substring(0, valueString.length() - 2);
                        }

                        if (!(Double.isNaN(memoryContent) || Double.isInfinite(memoryContent))) {
                            valueString = insertGroupingSeparators(valueString).replaceAll("-", "\u2212");
                            valueString = valueString.replace('.', decimalSeparator);
                            valueString = valueString.replace('#', groupingSeparator);
                        }
                        appendKeyReplacingInitial(result, valueString);
                        // '0' marks the inserted value as a number, so a following operator
                        // appends.
                        lastKey = '0';
                    }
                }
                break;

            // An opening parenthesis is accepted only where an operand may start: after an
            // operator, at the start, or after another '('.
            case R.id.ParenOpen:
                if (isOperator(lastKey) || lastKey == ' ' || lastKey == '(') {
                    openParens++;
                    appendKeyReplacingInitial(result, v);
                    lastKey = ((Button) v).getText().charAt(0);
                    openMinus = 0;
                }
                break;

            // Accepted unless the previous key was already a minus; it is appended, so after '='
            // it continues from the shown result.
            case R.id.Minus:
                if (openMinus < 1) {
                    appendKeyReplacingInitial(result, v);
                    lastKey = '-';
                    openMinus++;
                }
                break;

            // MS stores the evaluated expression; lastKey '=' makes the next digit start a new
            // expression.
            case R.id.MEMS:
                setMemoryContent(evaluateExpression(result));
                lastKey = '=';
                break;

            case R.id.MEMC:
                clearMemoryContent();
                lastKey = ' ';
                break;

            // Accepted only while a '(' is open, which keeps openParens from going negative.
            case R.id.ParenClose:
                if (openParens > 0) {
                    appendKeyReplacingInitial(result, v);
                    openParens--;
                    lastKey = ((Button) v).getText().charAt(0);
                    openMinus = 0;
                }
                break;

            // Dot and percent keep a leading '0' and may not follow themselves or each other.
            // lastKey takes the button label, which for the dot key is decimalSeparator, so the
            // check below matches it.
            case R.id.Dot:
            case R.id.Percent:
                if (lastKey == '=') {
                    result.setText("0");
                }
                if ((lastKey != decimalSeparator) && (lastKey != '%')) {
                    appendKeyLeavingInitial(v, result);
                    lastKey = ((Button) v).getText().charAt(0);
                    openMinus = 0;
                }
                break;

            // Plus replaces a trailing operator or is appended with the leading '0' kept, so '0'
            // then plus reads '0+'.
            case R.id.Plus:
                if (isOperator(lastKey)) {
                    replaceLastWithKey(result, v);
                } else {
                    appendKeyLeavingInitial(v, result);
                }
                lastKey = ((Button) v).getText().charAt(0);
                openMinus = 0;
                break;

            // M+ and M- add the evaluated value or its negation. evaluateExpression returns 0.0
            // when the display is in error or fails to parse, so the stored value is then
            // unchanged.
            case R.id.MEMPlus:
                addToMemoryContent(evaluateExpression(result));
                lastKey = '=';
                break;

            case R.id.MEMMinus:
                addToMemoryContent(-1 * evaluateExpression(result));
                lastKey = '=';
                break;

            // The returned value is not needed here; evaluateExpression updates the display and
            // state itself.
            case R.id.Equals:
                evaluateExpression(result);
                break;

            // Function keys append the name with its '(' and count that paren. lastKey ' ' then
            // lets a '(' or a memory recall follow as at the start of an expression. In error
            // state nothing is appended, but lastKey and openMinus are still reset.
            case R.id.Sinus:
                if (!isError) {
                    appendKeyReplacingInitial(result, "sin(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            // Hyperbolic keys follow the same rule; evaluateExpression does not rename them for
            // degree or grad mode, because 'sinh(' does not contain 'sin('.
            case R.id.SinusH:
                if (!isError) {
                    appendKeyReplacingInitial(result, "sinh(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.Cosinus:
                if (!isError) {
                    appendKeyReplacingInitial(result, "cos(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.CosinusH:
                if (!isError) {
                    appendKeyReplacingInitial(result, "cosh(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.Tangens:
                if (!isError) {
                    appendKeyReplacingInitial(result, "tan(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.TangensH:
                if (!isError) {
                    appendKeyReplacingInitial(result, "tanh(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            // Same cycle as tapping the angle label.
            case R.id.DRG:
                cycleAngleMode();
                break;

            // In degree and grad mode evaluateExpression renames the 'sin(' inside 'asin(', so
            // this is evaluated as 'asind(' or 'asing('.
            case R.id.ASIN:
                if (!isError) {
                    appendKeyReplacingInitial(result, "asin(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.ASINH:
                if (!isError) {
                    appendKeyReplacingInitial(result, "asinh(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.ACOS:
                if (!isError) {
                    appendKeyReplacingInitial(result, "acos(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.ACOSH:
                if (!isError) {
                    appendKeyReplacingInitial(result, "acosh(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.ATAN:
                if (!isError) {
                    appendKeyReplacingInitial(result, "atan(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.ATANH:
                if (!isError) {
                    appendKeyReplacingInitial(result, "atanh(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.RND:
                if (!isError) {
                    // A random value in [0, 1) truncated to eight decimal places; its '.' is
                    // localised as for constants.
                    double rnd = (int) (Math.random() * 100000000) / 100000000d;
                    appendKeyReplacingInitial(result, Double.toString(rnd).replace('.', decimalSeparator));
                }
                // '1' marks the inserted value as a number.
                lastKey = '1';
                openMinus = 0;
                break;

            // Pi is inserted as the π symbol; unlike most keys this case leaves openMinus as it
            // is.
            case R.id.PI:
                if (!isError) {
                    appendKeyReplacingInitial(result, "\u03c0");
                }
                lastKey = '\u03c0';
                break;

            // Squares the preceding operand by appending '^2'.
            case R.id.Square:
                if (!isError) {
                    appendKeyReplacingInitial(result, "^2");
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            // Same replace-or-append rule as divide, for '^'.
            case R.id.POWER:
                if (!isError) {
                    if (isOperator(lastKey)) {
                        replaceLastWithKey(result, "^");
                    } else {
                        result.setText(result.getText().toString() + "^");
                        EditText editText = (EditText) result;
                        editText.setSelection(result.getText().length());
                    }
                }
                lastKey = '^';
                openMinus = 0;
                break;

            case R.id.SQRT:
                if (!isError) {
                    appendKeyReplacingInitial(result, "sqrt(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            // Appends '^(1/' so that the next operand is the root degree. For example '27', root,
            // '3' is completed at evaluation to '27^(1/3)', which gives 3. After an operator, the
            // operator is replaced, so '5+' becomes '5^(1/'.
            case R.id.ROOT:
                if (!isError) {
                    if (isOperator(lastKey)) {
                        replaceLastWithKey(result, "^(1/");
                        openParens++;
                    } else {
                        result.setText(result.getText().toString() + "^(1/");
                        openParens++;
                        EditText editText = (EditText) result;
                        editText.setSelection(result.getText().length());
                    }
                }
                lastKey = '/';
                openMinus = 0;
                break;

            // Euler's number is inserted as 'e'; like pi, openMinus is left as it is.
            case R.id.EULER:
                if (!isError) {
                    appendKeyReplacingInitial(result, "e");
                }
                lastKey = 'e';
                break;

            case R.id.LOG10:
                if (!isError) {
                    appendKeyReplacingInitial(result, "log(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            case R.id.LOG:
                if (!isError) {
                    appendKeyReplacingInitial(result, "ln(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;

            // Appended directly, even onto a lone '0', so '0' then factorial reads '0!'.
            case R.id.Factorial:
                if (!isError) {
                    result.setText(result.getText().toString() + "!");
                    EditText editText = (EditText) result;
                    editText.setSelection(result.getText().length());
                }
                lastKey = '!';
                break;

            case R.id.ABS:
                if (!isError) {
                    appendKeyReplacingInitial(result, "abs(");
                    openParens++;
                }
                lastKey = ' ';
                openMinus = 0;
                break;
                
            // Opens the constants list; the chosen value arrives in onActivityResult.
            case R.id.CONST:
                Intent constantsIntent = new Intent(this, ConstantsListActivity.class);
                this.startActivityForResult(constantsIntent, CONSTANTS_ACTIVITY_CODE);
            default:
                break;
        }
    }

    /**
     * Measures on first use and caches the count; later calls return it unchanged even if the
     * view's width changes.
     */
    private int getDigits() {
        if (!digitsInitialized) {
            TextView textView = (TextView) findViewById(R.id.Result);
            digits = measureMaxDigits(textView);
            digitsInitialized = true;
        }
        return digits;
    }

    /**
     * Cycles radians, degrees, grads and back; any value other than radian or degree moves to
     * radians.
     */
    private void cycleAngleMode() {
        if (angleMode == ANGLE_MODE_RADIAN) {
            setDEG();
        } else if (angleMode == ANGLE_MODE_DEGREE) {
            setGRAD();
        } else {
            setRAD();
        }
    }

    /**
     * Each setter changes the label and the field together, so they always agree.
     */
    private void setRAD() {
        TextView angleModeTV = (TextView) findViewById(R.id.RADDEG);
        angleModeTV.setText(R.string.RAD);
        angleMode = ANGLE_MODE_RADIAN;
    }

    private void setGRAD() {
        TextView angleModeTV = (TextView) findViewById(R.id.RADDEG);
        angleModeTV.setText(R.string.GRAD);
        angleMode = ANGLE_MODE_GRADS;
    }

    private void setDEG() {
        TextView angleModeTV = (TextView) findViewById(R.id.RADDEG);
        angleModeTV.setText(R.string.DEG);
        angleMode = ANGLE_MODE_DEGREE;
    }

    /**
     * Any store, including 0, marks memory as set and shows the MEM indicator; clearMemoryContent
     * is the only place that hides it.
     */
    private void setMemoryContent(double content) {
        memoryContent = content;
        TextView resultMem = (TextView) findViewById(R.id.MEM);
        resultMem.setVisibility(View.VISIBLE);
        hasMemoryContent = true;
    }

    private void clearMemoryContent() {
        TextView resultMem = (TextView) findViewById(R.id.MEM);
        resultMem.setVisibility(View.INVISIBLE);
        memoryContent = 0;
        hasMemoryContent = false;
    }

    /**
     * Adds to the current value; with empty memory that value is 0, so M+ then works like a store.
     */
    private void addToMemoryContent(double value) {
        setMemoryContent(memoryContent + value);
    }

    /**
     * Evaluates the display text and writes the formatted result back. The text is first completed
     * and recorded as the history expression. It is then turned into evaluator syntax: grouping
     * separators removed, decimal separator turned into '.', and trigonometric names renamed in
     * degree or grad mode. In error state it returns 0.0 and changes nothing.
     */
    private double evaluateExpression(TextView result) {
        double value = 0.0d;
        CalculatorHistoryEntry calculatorHistoryEntry = new CalculatorHistoryEntry();

        if (!isError) {
            // A trailing operator is dropped, so '5+' evaluates as '5'.
            if (isOperator(lastKey)) {
                replaceLastWithKey(result, "");
            }

            String expression = result.getText().toString();
            // One ')' per open paren, so 'sin(30' becomes 'sin(30)'.
            for (int i = 0; i < openParens; i++) {
                expression += ')';
            }
            calculatorHistoryEntry.setExpression(expression);

            // The separator is escaped because replaceAll takes a regular expression and '.' would
            // otherwise match any character. When both separators are equal, removal is skipped so
            // decimals survive. For example, '1.234,5' in a locale with '.' grouping becomes
            // '1234,5' and then '1234.5'.
            if (groupingSeparator != decimalSeparator) {
                expression = expression.replaceAll("\\" + Character.toString(groupingSeparator), "");
            }
            expression = expression.replace(decimalSeparator, '.');

            // In degrees 'sin(30)' becomes 'sind(30)'; 'asin(' contains 'sin(' and is renamed too,
            // which gives names matching the grad definitions in getSymbols.
            if (angleMode == ANGLE_MODE_DEGREE) {
                expression = expression.replaceAll("sin\\(", "sind\\(");
                expression = expression.replaceAll("cos\\(", "cosd\\(");
                expression = expression.replaceAll("tan\\(", "tand\\(");
            }
            if (angleMode == ANGLE_MODE_GRADS) {
                expression = expression.replaceAll("sin\\(", "sing\\(");
                expression = expression.replaceAll("cos\\(", "cosg\\(");
                expression = expression.replaceAll("tan\\(", "tang\\(");
            }

            // A new Symbols is built for each evaluation, so the grad functions exist only while
            // grad mode is active.
            Symbols symbols = getSymbols();
            try {
                Log.d("Calc", expression);
                value = symbols.eval(expression);
                Log.d("Calc", Double.toString(value));

                // Formatting happens before the NaN check, so a NaN result is then overwritten
                // with 'Error'.
                String valueString = formatDouble(value);
                result.setText(valueString);

                // Red lasts until the next key press resets the colour in onClick.
                if (value < 0) {
                    result.setTextColor(Color.RED);
                }

                // NaN puts the calculator in error state, which blocks most keys until it is
                // cleared. An infinite result stays visible and is wiped by the next key press
                // through isFinalResult.
                if (Double.isNaN(value)) {
                    result.setText("Error");
                    isError = true;
                } else if (Double.isInfinite(value)) {
                    isFinalResult = true;
                }
                // Only expressions that parse reach the history, stored with the displayed result
                // text.
                calculatorHistoryEntry.setResult(result.getText().toString());
                CalculatorHistory calculatorHistory = CalculatorHistory.getInstance(this);
                calculatorHistory.add(calculatorHistoryEntry);

                lastKey = '=';
            } catch (SyntaxException e) {
                showDialog(ERROR_DIALOG);
                result.setText("Error");
                isError = true;
                lastKey = ' ';
            }
            // Both counters are reset after success and failure, since the display no longer holds
            // an unfinished expression.
            openMinus = 0;
            openParens = 0;
        }
        return value;
    }

    /**
     * In grad mode defines sing, cosg, tang and their inverses by scaling with pi/200 and 200/pi.
     * For example, sing(100) = sin(pi/2) = 1 and asing(1) = asin(1)·200/pi = 100. The definitions
     * are fixed text, so a SyntaxException is rethrown unchecked.
     */
    private Symbols getSymbols() {
        Symbols symbols = new Symbols();
        if (angleMode == ANGLE_MODE_GRADS) {
            try {
                symbols.define(symbols.compileWithName("sing(x)=sin(x*pi/200)"));
                symbols.define(symbols.compileWithName("cosg(x)=cos(x*pi/200)"));
                symbols.define(symbols.compileWithName("tang(x)=tan(x*pi/200)"));
                symbols.define(symbols.compileWithName("acosg(x)=acos(x) 200/pi"));
                symbols.define(symbols.compileWithName("asing(x)=asin(x) 200/pi"));
                symbols.define(symbols.compileWithName("atang(x)=atan(x) 200/pi"));
            } catch (SyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return symbols;
    }

    /**
     * Drops a trailing '.0' ('42.0' becomes '42'). For finite values it then marks group
     * boundaries with '#', swaps '-' for the Unicode minus sign, and only then maps '.' and '#' to
     * the locale separators. The '#' placeholder keeps the two replacements apart when the
     * grouping separator is itself '.'. NaN and infinity are returned as formatted.
     */
    private String formatDouble(double value) {
        String valueString = Util.doubleToString(value, 0, 1);
        if (valueString.endsWith(".0")) {
            valueString = valueString.substring(0, valueString.length() - 2);
        }

        if (!(Double.isNaN(value) || Double.isInfinite(value))) {
            valueString = insertGroupingSeparators(valueString).replaceAll("-", "\u2212");
            valueString = valueString.replace('.', decimalSeparator);
            valueString = valueString.replace('#', groupingSeparator);
        }
        return valueString;
    }

    private RoundingMode getRoundingMode(double value) {
        return value >= 0 ? RoundingMode.HALF_UP : RoundingMode.HALF_DOWN;
    }

    private int getRoundingScale(double value) {
        int prefixOffset = getPrefixOffset(value);
        if (Math.abs(value) >= 1.0) {
            return getDigits() - (int) (Math.log10(Math.abs(value)) + prefixOffset);
        }
        return getDigits() - prefixOffset;
    }

    private int getPrefixOffset(double value) {
        // negative values need more room for the sign
        int prefixOffset = value >= 0 ? 3 : 5;
        if (enableGrouping && (groupingSize >= 2)) {
            if (Math.abs(value) >= 1.0) {
                // Log10(value) / groupingSize -> number of grouping separators
                prefixOffset += ((int) Math.log10(Math.abs(value))) / groupingSize;
            }
        }
        prefixOffset += 1;
        prefixOffset = prefixOffset / 2;
        return prefixOffset;
    }

    /**
     * Inserts '#' every groupingSize digits, working leftwards from the decimal point. It does
     * nothing when grouping is off, the group size is below two, or an 'E' exponent appears after
     * the first character. A leading '-' is set aside so it is never counted as a digit. With size
     * 3, '-1234567.89' loses its sign, gets '#' at 4 then at 1, and becomes '-1#234#567.89'.
     */
    private String insertGroupingSeparators(String valueString) {
        if ((groupingSize >= 2) && enableGrouping && (valueString.lastIndexOf('E') <= 0)) {
            StringBuffer buf = new StringBuffer(valueString);
            boolean isNegative = valueString.charAt(0) == '-';
            if (isNegative) {
                buf.deleteCharAt(0);
            }
            int dotPos = buf.toString().lastIndexOf('.');
            if (dotPos == -1) {
                dotPos = buf.length();
            }
            for (int pos = dotPos - groupingSize; pos > 0; pos -= groupingSize) {
                buf.insert(pos, '#');
            }
            if (isNegative) {
                buf.insert(0, '-');
            }
            valueString = buf.toString();
        }
        return valueString;
    }

    /**
     * Resets the display and expression counters; memory, angle mode and the key layer are kept.
     */
    void clear() {
        final TextView result = (TextView) findViewById(R.id.Result);
        result.setText("0");
        result.setTextColor(Color.WHITE);
        
        isError = false;
        lastKey = ' ';
        openMinus = 0;
        openParens = 0;
    }

    /**
     * Uses the button's label as the replacement key.
     */
    private void replaceLastWithKey(TextView textView, View v) {
        replaceLastWithKey(textView, ((Button) v).getText().toString());
    }

    /**
     * Removes the end of the expression and appends key, keeping openParens and openMinus in step
     * with what was removed. The text is split by ExpressionTokenizer, and the last token decides
     * how much goes.
     */
    private void replaceLastWithKey(TextView textView, String key) {
        String s = textView.getText().toString();
        if (s.length() > 1) {
            List<String> tokens = ExpressionTokenizer.tokenize(s);
            String lastToken = tokens.get(tokens.size() - 1);
            int len = lastToken.length();
            // A trailing minus after an operator is replaced together with that operator, so '5×−'
            // then plus gives '5+'. Deleting with an empty key removes only the minus. Either way
            // one open minus is gone.
            if (lastToken.equals("-") || lastToken.equals("\u2212")) {
                String beforeLastToken = tokens.get(tokens.size() - 2);
                if ( isOperator(beforeLastToken) && "".equals(key) == false) {
                    s = s.substring(0, s.length() - len - beforeLastToken.length()) + key;
                } else {
                    s = s.substring(0, s.length() - len) + key;
                }
                openMinus--;
            } else if (lastToken.equals("(")) {
                String beforeLastToken = tokens.get(tokens.size() - 2);
                if (isFunction(beforeLastToken)) {
                    s = s.substring(0, s.length() - len - beforeLastToken.length()) + key;
                } else {
                    s = s.substring(0, s.length() - len) + key;
                }
                openParens--;
            } else {
                // Any other token loses only its last character, so '123' becomes '12'; removing a
                // ')' reopens a paren.
                if (lastToken.equals(")")) {
                    openParens++;
                }
                s = s.substring(0, s.length() - 1) + key;
            }
        } else {
            // With one character, that character is replaced by key outright.
            s = s.substring(0, s.length() - 1) + key;
        }
        textView.setText(s);
        // The result view is an EditText; the cursor is kept at the end of the text.
        EditText editText = (EditText) textView;
        editText.setSelection(s.length());
    }

    /**
     * Case and surrounding spaces are ignored, so ' SIN' matches.
     */
    private boolean isFunction(String s) {
        String value = s.toLowerCase().trim();
        return FUNCTIONS.contains(value);
    }

    /**
     * Looks only at the first character, so any token starting with an operator sign counts; the
     * string must not be empty.
     */
    private boolean isOperator(String s) {
        return isOperator(s.charAt(0));
    }

    private boolean isOperator(char c) {
        return (c == '+' || c == '-' || c == '*' || c == '/' || c == '^' || c == '\u00F7' || c == '\u00D7');
    }

    /**
     * Appends the button label even onto a lone '0' ('0' then dot reads '0' plus the separator);
     * nothing happens in error state.
     */
    private void appendKeyLeavingInitial(View v, TextView result) {
        if (!isError) {
            result.setText(result.getText().toString() + ((Button) v).getText());
            EditText editText = (EditText) result;
            editText.setSelection(result.getText().length());
        }
    }

    /**
     * Like appendKeyLeavingInitial, except that a display of exactly '0' is replaced by the label
     * instead of extended.
     */
    private void appendKeyReplacingInitial(TextView result, View v) {
        if (!isError) {
            if (result.getText().toString().equals("0")) {
                result.setText(((Button) v).getText());
            } else {
                result.setText(result.getText().toString() + ((Button) v).getText());
            }
            EditText editText = (EditText) result;
            editText.setSelection(result.getText().length());
        }
    }

    /**
     * String form of the above, used for function names, memory recall, constants and random
     * values.
     */
    private void appendKeyReplacingInitial(TextView result, String text) {
        if (!isError) {
            if (result.getText().toString().equals("0")) {
                result.setText(text);
            } else {
                result.setText(result.getText().toString() + text);
            }
            EditText editText = (EditText) result;
            editText.setSelection(result.getText().length());
        }
    }

    /**
     * Builds each dialog on its first showDialog. The error dialog cannot be cancelled and closes
     * through its Ok button. The about dialog's close button routes to onClick(View), whose
     * CloseAbout case dismisses it. Unknown ids give null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case ERROR_DIALOG:
                builder.setMessage(R.string.error).setCancelable(false).setNeutralButton("Ok", this);
                dialog = builder.create();
                break;
            case ABOUT_DIALOG:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.aboutdialog,
                        (ViewGroup) findViewById(R.id.RelativeLayout01));

                Button closeAbout = (Button) layout.findViewById(R.id.CloseAbout);
                closeAbout.setOnClickListener(this);
                AlertDialog.Builder aboutbuilder = new AlertDialog.Builder(this);
                aboutbuilder.setView(layout);
                Dialog about = aboutbuilder.create();
                about.setTitle(R.string.about_title);

                dialog = about;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Writes the keys that onCreate reads, including RESULT, whose presence triggers the restore.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(RESULT, ((TextView) findViewById(R.id.Result)).getText().toString());
        outState.putBoolean(IS_ERROR, isError);
        outState.putBoolean(IS_FINAL, isFinalResult);
        outState.putInt(ANGLE_MODE, angleMode);
        outState.putInt(PARENS, openParens);
        outState.putChar(LAST_KEY, lastKey);
        outState.putInt(OPEN_MINUS, openMinus);
        outState.putDouble(MEMORY, memoryContent);
        outState.putBoolean(HAS_MEMORY, hasMemoryContent);
        outState.putBoolean(IS_SECONDARY, isSecondaryFunctions);
        super.onSaveInstanceState(outState);
    }

    /**
     * Error dialog's Ok button; the alert dialog dismisses itself, so nothing more is done.
     */
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Returning true consumes the long press for the clear and pi keys; other views report false
     * and get normal handling.
     */
    public boolean onLongClick(View v) {
        boolean longClicked = true;
        switch (v.getId()) {
            case R.id.Clear:
                clear();
                break;
            case R.id.CLEAR2:
                clear();
                break;
            case R.id.PI:
                Intent constantsIntent = new Intent(this, ConstantsListActivity.class);
                this.startActivityForResult(constantsIntent, CONSTANTS_ACTIVITY_CODE);
                break;
            default:
                longClicked = false;
                break;
        }
        return longClicked;
    }

    /**
     * Shake detection stops only if it was enabled; onResume obtains the history again through
     * getInstance.
     */
    protected void onPause() {
        if (enableShake) {
            shaker.stop();
        }
        CalculatorHistory.destroy();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // make sure the history is loaded
        CalculatorHistory.getInstance(this);
        if (enableShake) {
            shaker.start(this, getApplicationContext());
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d("Calc", "Stopped");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Log.d("Calc", "Started");
        super.onStart();
    }

    // Shake implementation

    public void onShake() {
        // A shake evaluates the expression like the equals key, with a long-press vibration as
        // feedback.
        TextView resultTextView = (TextView) findViewById(R.id.Result);
        resultTextView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        evaluateExpression(resultTextView);
    }

    // Options menu implementation
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items' visibility is set in onPrepareOptionsMenu and their actions in
        // onOptionsItemSelected.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Workspace child 0 is the basic keypad and child 1 the advanced one. History and preferences
     * start for a result, so onActivityResult can apply their effects. Every item reports itself
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ShowAdvanced) {
            FlingableViewFlipper workspace = (FlingableViewFlipper) findViewById(R.id.Workspace);
            workspace.setDisplayedChild(1);
        } else if (item.getItemId() == R.id.ShowBasic) {
            FlingableViewFlipper workspace = (FlingableViewFlipper) findViewById(R.id.Workspace);
            workspace.setDisplayedChild(0);
        } else if (item.getItemId() == R.id.About) {
            showDialog(ABOUT_DIALOG);
        } else if (item.getItemId() == R.id.History) {
            Intent mainIntent = new Intent(this, CalculatorHistoryActivity.class);
            this.startActivityForResult(mainIntent, HISTORY_ACTIVITY_CODE);
        } else if (item.getItemId() == R.id.Preferences) {
            Intent mainIntent = new Intent(this, CalculatorPreferenceActivity.class);
            this.startActivityForResult(mainIntent, PREFERENCE_ACTIVITY_CODE);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Preferences are re-read after the settings screen returns. A changed theme restarts the
        // activity with its own intent, since the theme is applied only in onCreate. The angle
        // unit is not reapplied, because readPreferences sets angleMode only while it is still 0.
        if (requestCode == PREFERENCE_ACTIVITY_CODE) {
            readPreferences();
            if (previousThemePreference != themePreference && !(themePreference.equals(previousThemePreference))) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
        // The history value replaces memory and shows the MEM indicator.
        if (requestCode == HISTORY_ACTIVITY_CODE && resultCode == CalculatorHistoryActivity.MEMORY_CONTENT_AVAILABLE) {
            setMemoryContent(data.getExtras().getDouble(CalculatorHistoryActivity.MEMORY_VALUE));
        }
        // The chosen constant is inserted with its '.' localised and marked as a number in
        // lastKey, like memory recall.
        if (requestCode == CONSTANTS_ACTIVITY_CODE && resultCode == ConstantsListActivity.CONSTANT_CONTENT_AVAILABLE) {
            Double value = data.getExtras().getDouble(ConstantsListActivity.CONSTANT_VALUE);
            String constantValue = value.toString().replace('.', decimalSeparator);
            TextView textView = (TextView) findViewById(R.id.Result);
            appendKeyReplacingInitial(textView, constantValue);
            lastKey = '0';
        }
    }

    /**
     * Shows only the entry that switches to the keypad page not currently displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemAdvanced = menu.findItem(R.id.ShowAdvanced);
        MenuItem itemBasic = menu.findItem(R.id.ShowBasic);
        FlingableViewFlipper workspace = (FlingableViewFlipper) findViewById(R.id.Workspace);
        if (workspace.getDisplayedChild() == 1) {
            itemAdvanced.setVisible(false);
            itemAdvanced.setEnabled(false);
            itemBasic.setVisible(true);
            itemBasic.setEnabled(true);
        } else {
            itemAdvanced.setVisible(true);
            itemAdvanced.setEnabled(true);
            itemBasic.setVisible(false);
            itemBasic.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);

        menu.setHeaderTitle(R.string.context_menu);
    }

    /**
     * Copies the whole result text to the clipboard and confirms with a toast; other items get the
     * default handling.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.copy:
                TextView textView = (TextView) findViewById(R.id.Result);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(textView.getText());
                Toast toast = Toast.makeText(getApplicationContext(), R.string.Copied, Toast.LENGTH_LONG);
                toast.show();
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * versionCode of the installed package, or 0 if the package cannot be found.
     */
    private int getCurrentVersion() {
        int currentVersion;
        try {
            currentVersion = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            currentVersion = 0;
        }
        return currentVersion;
    }

    /**
     * Reads all user settings with their defaults. It runs in onCreate before the theme is set and
     * again when the settings screen returns. The angle unit is taken only while angleMode is
     * still 0, so on a fresh instance; saved state restored later in onCreate overrides it.
     */
    private void readPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        enableShake = prefs.getBoolean("enable_shake", true);
        enableGrouping = prefs.getBoolean("enable_grouping", true);
        enableHapticFeedback = prefs.getBoolean("enable_haptic_feedback", true);
        themePreference = prefs.getString("theme_list", "colorful");
        if (angleMode == 0) {
            String unitOfAngle = prefs.getString("unit_of_angle", "RAD");
            if (unitOfAngle.equals("GRAD")) {
                angleMode = ANGLE_MODE_GRADS;
            } else if (unitOfAngle.equals("DEG")) {
                angleMode = ANGLE_MODE_DEGREE;
            } else {
                angleMode = ANGLE_MODE_RADIAN;
            }
        }
        // On first run the stored version is 0, so the current versionCode is written once and
        // kept on later runs.
        versionNumber = prefs.getInt("version", 0);
        if (versionNumber == 0) {
            versionNumber = getCurrentVersion();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version", versionNumber);
            editor.commit();
        }
    }
}
