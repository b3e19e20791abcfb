import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet implements CommandListener {
	public static GameConfig screen;
	public Command okCommand;
	private static TextField nameField;
	public static String playerName = "";
	public Unit owner;
	/**
	 * Creating the screen here means it exists before startApp; the constructor shows it at once
	 * through the screenId == 0 path.
	 */
	public XConnection() {
		screen = new GameConfig(this);
		showScreen(0, null);
	}
	public final void showScreen(int screenId, Unit owner) {
		if (screenId == 0) {
			Display.getDisplay(this).setCurrent(screen);
			return;
		}
		// Any nonzero screenId opens the name form and pauses the game; commandAction resumes it only
		// once a non-empty name is confirmed.
		GameConfig.pauseGame();
		this.owner = owner;
		Form f = new Form("请输入名字");
		f.setCommandListener(this);
		// The field holds at most six characters and starts filled with a default name.
		nameField = new TextField("名字", "萨修卡", 6, TextField.ANY);
		okCommand = new Command("确定", Command.SCREEN, 1);
		f.append(nameField);
		f.addCommand(okCommand);
		Display.getDisplay(this).setCurrent(f);
	}
	public void destroyApp(boolean flag) throws MIDletStateChangeException {
	}
	public void pauseApp() {
		screen.hideNotify();
	}
	public void startApp() throws MIDletStateChangeException {
	}
	public final void exit() {
		screen = null;
		notifyDestroyed();
	}
	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			String name = nameField.getString();
			// An empty entry leaves the form open and the game paused.
			if (name == null || name.equals("")) {
				return;
			}
			nameField = null;
			okCommand = null;
			playerName = name;
			// owner must still be set from showScreen, since it is dereferenced before being
			// cleared.
			this.owner.skipScript();
			this.owner = null;
			GameConfig.heroName = playerName;
			GameConfig.resumeGame();
			GameConfig.refreshPlayer();
			showScreen(0, null);
		}
	}
}
