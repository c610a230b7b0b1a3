package example;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.CameraForm;
import unnamed.SnsCanvas;

/**
 * An example caller of the SNS portal, outside the program (README): a plain screen whose commands open the
 * portal (SnsCanvas.launch) and take a photo for its BBS (CameraForm.runCapture, which uploads through the
 * portal opened before, so the photo command is offered once the portal has been open). Both calls hold their
 * thread until their screen closes, and both return to this screen.
 */
public class SnsExample extends MIDlet implements CommandListener, Runnable {
	private final Form screen = new Form("SNS example");
	private final Command portal = new Command("Portal", Command.SCREEN, 1);
	private final Command photo = new Command("Photo", Command.SCREEN, 2);
	private final Command exit = new Command("Exit", Command.EXIT, 3);
	private Command chosen;

	protected void startApp() {
		screen.addCommand(portal);
		screen.addCommand(exit);
		screen.setCommandListener(this);
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			notifyDestroyed();
			return;
		}
		chosen = c;
		new Thread(this).start();
	}

	public void run() {
		if (chosen == photo) {
			CameraForm.runCapture(this, screen);
			return;
		}
		SnsCanvas.launch(this, screen, "example", "Example", "10", 0, 0, -6, -7);
		screen.addCommand(photo);
	}
}
