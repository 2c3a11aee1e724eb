/*
 * Shows a one-field text form over the current screen and hands the accepted text to CommandQueue
 * under a numeric callback id. show builds a fresh dialog, applies title, length, constraints and
 * default text, records the id and switches the display to the form, remembering the screen it
 * replaced. Accepting runs isValid, restores that screen, enqueues the text and resets the id to
 * -1; cancelling only switches back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputDialog implements CommandListener {

	private boolean ready = false;
	private Displayable previousScreen = null;
	private Form form = null;
	private TextField textField = null;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private String text = "";
	private static TextInputDialog instance;
	private static int callbackId;

	private TextInputDialog() {

		form = new Form("");
		textField = new TextField("", "", 120, 0);
		textField.setPreferredSize(form.getWidth(), form.getHeight());
		cancelCommand = new Command((Strings.getEntryText(34)), Command.OK, 0);
		okCommand = new Command((Strings.getEntryText(91)), Command.CANCEL, 0);
		form.append(textField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		ready = true;
	}

	/**
	 * Each argument left null or out of range keeps the construction default: empty title and
	 * text, 120 characters, constraints 0.
	 */
	private void configure(String title, int maxChars, int constraints, String defaultText) {

		if (!ready) {
			return;
		}

		if (title != null) {
			form.setTitle(title);
			textField.setLabel(title);
		}

		if (maxChars > 0) {
			textField.setMaxSize(maxChars);
		}

		if (constraints >= 0) {
			textField.setConstraints(constraints);
		}

		if (defaultText != null) {
			textField.setString(defaultText);
		}
	}

	/**
	 * Switches to the form while remembering the screen it covers; when the form is already
	 * current, it returns to that screen and forgets it.
	 */
	private void toggleForm() {

		Displayable current = GameMidlet.display.getCurrent();
		if (current != form) {
			previousScreen = current;
			if (form == null)

				return;

			GameMidlet.display.setCurrent(form);
		} 
		
		else {

			if (previousScreen != null)
				GameMidlet.display.setCurrent(previousScreen);

			previousScreen = null;
		}
	}

	private boolean isFormShowing() {

		Displayable current = GameMidlet.display.getCurrent();
		if (current == form)
			return true;
		else
			return false;
	}

	private void clearText() {

		textField.setString("");
	}

	public final void commandAction(Command command, Displayable displayable) {

		if (displayable != form)
			return;
		if (command == cancelCommand)
			toggleForm();
		// Invalid input keeps the form open and nothing is delivered.
		if (command == okCommand && isValid(textField.getString())) {
			text = textField.getString();
			toggleForm();
			deliverResult(text);
			clearText();
		}
	}

	public static final void showById(int titleId, String defaultText, int callback, int maxChars, int constraints) {
		
		if (GameScreen.paused)
			return;
		String title = Strings.getEntryText(titleId);
		show(title, defaultText, callback, maxChars, constraints);
	}

	public static final void show(String title, String defaultText, int callback, int maxChars, int constraints) {
		
		if (GameScreen.paused) {
			return;
		}

		
		instance = new TextInputDialog();
		if (instance.isFormShowing())
			return;
		

		instance.configure(title, maxChars, constraints, defaultText);
		callbackId = callback;
		instance.toggleForm();
	}

	private static void deliverResult(String result) {
		
		// A negative id drops the text; resetting to -1 makes a second delivery without a new show
		// do nothing.
		if (callbackId >= 0)
			CommandQueue.enqueueText(callbackId, result);
		callbackId = -1;
	}

	private static boolean isValid(String input) {

		// Only callback 7 has a rule, a name check through Logger; every other id accepts any
		// text.
		switch (callbackId) {
		case 7:
			return Logger.isValidName(input);
		}
		return true;
	}
}
