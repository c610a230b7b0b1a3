/*
 * Shows a camera viewfinder in a form and takes one photo. If no saved settings exist, it first
 * runs a one-time calibration. The constructor picks the starting state and starts a worker
 * thread. commandAction moves the state forward on OK (1 to 2, 3 to 4, 5 ends, 7 to 8), while run
 * polls the state and does the slow camera work for states 2, 4, 6 and 8. Both share state,
 * player, videoControl and photoData, and clearing running ends the thread and releases
 * runCapture, which then publishes the photo and restores the previous screen. Calibration results
 * persist as record 1 (capture URL index) and record 2 (scale flag).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class CameraForm extends Form implements Runnable, CommandListener {
	/**
	 * Volatile because the worker thread and the runCapture poll read it while commandAction
	 * clears it; false ends both loops.
	 */
	private volatile boolean running = false;
	// 确定
	private Command okCommand = new Command("确定", 4, 0);
	// 返回
	private Command backCommand = new Command("返回", 2, 1);
	// 摄像头控制URL
	private String[] captureUrls = new String[] { "capture://video",
			"capture://image" };
	// 摄像头ID号
	private int cameraIndex = -1;
	// 存储名称
	private String recordStoreName = "cameraset";
	// 是否缩放尺寸
	private boolean scaleSnapshot = true;
	// 当前状态:0:空闲，1:等待开始调试，2:进行摄像头调试，3:等待测试拍照，4:测试拍照，5:调试完成，6:启动摄像头显示screen内容，7:等待拍照，8:拍照进行中，11:不支持，12:出错
	private byte state;
	// 处理显示及拍照的多媒体对象
	private Player player = null;
	private VideoControl videoControl = null;
	// 拍摄的照片
	private byte[] photoData = null;

	private CameraForm(MIDlet midlet) {
		super("拍照");
		String s = loadRecord(1);
		// Only a stored value of exactly "false" turns scaling off; a missing store or record
		// yields null and keeps scaling on.
		this.scaleSnapshot = !("false".equals(this.loadRecord(2)));
		// Reads the standard MMAPI capture property; without video capture support the form offers
		// only Back (state 11).
		if ((System.getProperty("supports.video.capture") != null)
				&& ("true".equals(System.getProperty("supports.video.capture")))) {
			// A saved camera index means calibration already succeeded, so the form goes straight
			// to the viewfinder (state 6); otherwise it starts at URL 0 and waits for OK to
			// calibrate (state 1).
			if ((s != null) && (!"".equals(s))) {
				this.cameraIndex = Integer.parseInt(s);
				this.setState((byte) 6);
			} else {
				this.cameraIndex = 0;
				this.scaleSnapshot = true;
				this.state = 1;
				this.clearForm();
				this.removeCommands();
				this
						.append("在拍照前，摄像头需要进行调试，点击“确定”开始进行调试。");
				this.addCommand(this.okCommand);
				this.addCommand(this.backCommand);

			}
		} else {
			this.state = 11;// "Your phone does not support this function"
			this.clearForm();
			this.removeCommands();
			this.append("很抱歉，您的手机不支持此功能！");
			this.addCommand(this.backCommand);
		}
		this.setCommandListener(this);
		this.running = true;
		// The thread starts last so run sees the final state and commands.
		new Thread(this).start();
	}

	/**
	 * Each pass handles only the states that need camera work; states 1, 3, 5, 7, 11 and 12 idle
	 * here until commandAction changes them.
	 */
	public final void run() {
		while (this.running) {
			try {
				switch (this.state) {
				case 2:// 进行摄像头调试
					this.photoData=null;
					this.scaleSnapshot = true;
					// On success it waits for OK to take a test snapshot (state 3); on failure it
					// tries the next URL, and after the last URL it wraps to 0 and shows an error
					// (state 12).
					if (this.startCamera()) {
						this.state =3;
					}else{
						this.cameraIndex++;
						this.stopCamera();
						if (this.cameraIndex > (this.captureUrls.length - 1)) {
							this.cameraIndex = 0;
							this.showMessage("初始化摄像头出错！");
						}
					}
					break;
				// Takes a test snapshot with up to three attempts: scaled, then unscaled, then
				// unscaled after restarting the camera; results under 5 bytes count as failures.
				case 4:
					this.photoData = this
							.captureSnapshot(this.scaleSnapshot);
					if ((this.photoData == null)
							|| (this.photoData.length < 5)) {
						this.scaleSnapshot = false;
						this.photoData = this
								.captureSnapshot(this.scaleSnapshot);
					}
					try {
						if ((this.photoData == null)
								|| (this.photoData.length < 5)) {
							this.stopCamera();
							this.startCamera();
							this.scaleSnapshot = false;
							this.photoData = this
									.captureSnapshot(this.scaleSnapshot);
						}
					} catch (Exception e) {
					}
					if ((this.photoData == null)
							|| (this.photoData.length < 5)) {
						// All attempts failed, so it moves to the next URL and recalibrates from
						// state 2.
						this.stopCamera();
						this.cameraIndex++;
						this.setState((byte) 2);
					} else {
						this.state = 5;
						this.clearForm();
						this.removeCommands();
						this.append("摄像头调试完成，请按“确定”后保存调试设置，再次进入“拍照”就可以进行拍摄！");
						try {
							this.append(Image.createImage(this.photoData, 0,
									this.photoData.length));
						} catch (Exception e) {
						}
						this.addCommand(this.okCommand);
						RecordStore rs=null;
						try {
							// Deleting the store first means the new store's two addRecord calls
							// get IDs 1 and 2, which loadRecord reads back as camera index and
							// scale flag.
							RecordStore.deleteRecordStore(this.recordStoreName);
						} catch (Exception e) {
						}
						try {
							rs = RecordStore.openRecordStore(
									this.recordStoreName, true);
							byte[] b = String.valueOf(this.cameraIndex)
									.getBytes();
							rs.addRecord(b, 0, b.length);
							b = String.valueOf(this.scaleSnapshot).getBytes();
							rs.addRecord(b, 0, b.length);
						} catch (Exception e) {
						}
						closeStore(rs);
					}
					break;
				case 8:// 拍照进行中
					this.photoData = captureSnapshot(this.scaleSnapshot);
					if ((this.photoData == null)
							|| (this.photoData.length < 5)) {
						this.showMessage("获取照片失败");
						break;
					}
					// A usable photo ends the loop; runCapture then finds photoData set and
					// publishes it.
					this.running = false;
					break;
				case 6:// 启动摄像头显示screen内容
					this.photoData = null;
					boolean tag = true;
					// Reuses a player that is already running and opens the camera only when none
					// exists.
					if (this.player == null) {
						tag = this.startCamera();
					}
					if (tag) {
						this.state = 7;
						break;
					}
					this.showMessage("读取摄像头出错！");
					break;
				}
				UiDrawUtil.sleep(33);
				continue;
			} catch (Exception e) {
				// Any failure drops to idle state 0, where the loop keeps polling without doing
				// more work.
				this.state = 0;
			}
		}
	}

	private void showMessage(String message) {
		// Shows the message with only Back; run does not handle state 12, so the form stays until
		// Back is pressed.
		this.state = 12;// Error
		this.clearForm();
		this.removeCommands();
		append(message);
		this.addCommand(this.backCommand);
	}

	private void setState(byte state) {
		// Resets the form's items and offers OK and Back; run or commandAction then acts on the
		// new state.
		this.state = state;
		this.clearForm();
		this.removeCommands();
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
	}

	private void clearForm() {
		int size = this.size();
		// Deletes from the end so the remaining indexes stay valid.
		for (int i = size - 1; i >= 0; i--) {
			this.delete(i);
		}
	}

	private void removeCommands() {
		this.removeCommand(this.okCommand);
		this.removeCommand(this.backCommand);
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		if (command == this.backCommand)// 返回
		{
			// Back from any state discards the photo, so runCapture publishes nothing, and it ends
			// the worker thread.
			this.photoData = null;
			this.stopCamera();
			this.running = false;
			return;
		}
		if (command == this.okCommand) {// 确定
			try {
				switch (this.state) {
				case 1:// 等待开始调试
					this.setState((byte) 2);
					break;
				case 3:// 成功初始化摄像头，开始测试拍照
					this.setState((byte) 4);
					break;
				case 5:// 调试完成
					this.photoData = null;
					this.running = false;
					break;
				case 7:// 开始拍照
					this.setState((byte) 8);
					break;
				}

			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Opens the player for the current URL, appends its video item to the form and starts it,
	 * returning false on any exception; failures after the player is created leave it in the
	 * player field for stopCamera to close.
	 */
	private boolean startCamera() {
		try {
			this.player = Manager.createPlayer(this.captureUrls[this.cameraIndex]);
			this.player.realize();
			this.videoControl =(VideoControl) this.player.getControl("VideoControl");
			this.append((Item) this.videoControl.initDisplayMode(0, null));
			this.player.start();
			return true;// 初始化摄像头成功
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;// 初始化摄像头失败
	}

	/**
	 * Requests a snapshot, limited to the form width with the aspect ratio kept when isScale is
	 * set. It then tries to decode the result up to three times, pausing after each failed decode,
	 * and returns the bytes whether or not decoding worked.
	 */
	private byte[] captureSnapshot(boolean isScale) {
		byte[] photo = null;
		int i = 0;
		int j = 0;
		try {
			if (isScale) {
				i = this.videoControl.getSourceWidth();
				j = this.videoControl.getSourceHeight();
				if (i > this.getWidth()) {
					// Uses integer math. For example, a 640x480 source on a 240-wide form gives
					// 240*100/640 = 37, then 37*480/100 = 177, so the request is 240x177.
					j = this.getWidth() * 100 / i * j / 100;
					i = this.getWidth();
				}
			}
		} catch (Exception e) {
		}
		// If the size could not be read, it falls back to the camera's default snapshot format
		// (null).
		if ((i == 0) || (j == 0)) {
			isScale = false;
		}
		try {
			photo = this.videoControl.getSnapshot(isScale ? "width=" + i
					+ "&height=" + j : null);
		} catch (Exception e) {
			photo = null;
			e.printStackTrace();
		}
		if ((photo != null) && (photo.length > 5)) {
			for (int k = 0; k < 3; k++) {
				try {
					Image.createImage(photo, 0, photo.length);// 校验图片是否有问题
					break;
				} catch (Exception e) {
					UiDrawUtil.sleep(1000);
				}
			}
		}
		return photo;
	}

	private void stopCamera() {
		if (this.videoControl != null) {
			this.videoControl = null;
		}
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (Exception e) {
			}
			this.player.close();
			this.player = null;
		}
	}

	private String loadRecord(int recordId) {
		String s = null;
		RecordStore rs = null;
		try {
			// Opens the store without creating it, so a missing store, a missing record or any
			// read error yields null.
			rs = RecordStore.openRecordStore(this.recordStoreName,
					false);
			byte[] b = new byte[rs.getRecordSize(recordId)];
			rs.getRecord(recordId, b, 0);
			closeStore(rs);
			rs = null;
			s = new String(b, "UTF-8");
			b = null;
		} catch (Exception e) {
			s = null;
			closeStore(rs);
		}
		return s;
	}

	private static void closeStore(RecordStore rs) {
		if (rs == null)
			return;
		try {
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public static void runCapture(MIDlet midlet, Displayable prevDisplayable) {
		// Blocks the calling thread, polling running until the form finishes. A photo that decodes
		// is stored under two resource keys and its size is sent with a request; otherwise an
		// error message is set. The camera is then stopped and the previous screen restored.
		CameraForm cf = new CameraForm(midlet);
		Display.getDisplay(midlet).setCurrent(cf);
		while (cf.running) {
			UiDrawUtil.sleep(33);
		}
		if (cf.photoData != null) {
			Image photo = null;
			try {
				photo = Image.createImage(cf.photoData, 0,
						cf.photoData.length);
			} catch (Exception e) {
			}
			if (photo != null) {
				SnsCanvas.instance.resources.put("file://sns_shot.png", photo);
				SnsCanvas.instance.resources.put("file://sns_shot.data",
						cf.photoData);
				SnsCanvas.instance.request("/lkt/bbs/c.do", "size="
						+ cf.photoData.length, null, 0);
			} else {
				SnsCanvas.instance.message = "拍照异常";
			}
		}
		cf.stopCamera();
		cf = null;
		System.gc();
		Display.getDisplay(midlet).setCurrent(prevDisplayable);
	}
}
