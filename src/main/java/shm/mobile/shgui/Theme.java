/*
 * Holds the look of the GUI as static colors and images that painting code such as TextField reads
 * directly, and fills them from a binary theme stream. loadShTheme reads that stream in one pass.
 * loadColors takes a three-byte version, a three-byte demo flag, a color count and then three-byte
 * color values. loadImages then takes an image count followed by an ImageBundle. The stream comes
 * from the bundled default resource, a connection URL or a caller's InputStream. setTheme(String)
 * loads a URL on a background thread with fallback to the default, and sets Screen.themeSet when
 * done.
 */
package shm.mobile.shgui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import shm.mobile.l10n.Labels;
import shm.mobile.utils.ImageBundle;

public class Theme {
	
	/**
	 * Oldest theme format accepted; loadColors rejects a stream whose version field is lower.
	 */
	private static final int VERSION = 4;
	
	// Don't forget to change these constants if you add new attributes.
	private static final int N_COLORS = 39;
	/**
	 * Exact numbers of colors and images the loaders assign. Stream counts above these are
	 * skipped, so themes with extra entries still load.
	 */
	private static final int N_IMAGES = 37;
	
	public static Image balloon;
	public static Image balloonArrow;
	public static Image balloonRight;
	public static Image balloonArrowRight;	
	public static Image balloonSelected;
	public static Image balloonSelectedRight;	
	public static Image bgContainer;
	public static Image bgScreen;
	public static Image bgFloatingComponent;
	public static Image bgModal;
	public static Image bgMenuBar;
	public static Image bMenuLeft;
	public static Image bMenuRight;
	public static Image cbChecked;
	public static Image cbUnchecked;
	public static Image comboText;
	public static Image comboOpen;	
	public static Image glCollapsed;
	public static Image glExpanded;
	public static Image icoFile;
	public static Image icoFolder;
	public static Image icoFolderUp;
	public static Image icoDrive;
	public static Image icoQuestion;
	public static Image icoError;
	public static Image icoInfo;
	public static Image selection;
	public static Image loading;
	public static Image statusBar;
	public static Image transparency;
	public static Image pBarEmpty;
	public static Image pBarFull;
	public static Image tabSelected;
	public static Image tabUnselected;
	public static Image tfInput;
	public static Image vScroll;
	public static Image vScrollThumb;
	/**
	 * Frames of 16 by 16 pixels cut from the loading image in loadShTheme.
	 */
	public static Sprite spriteLoading;
	private static final String LshGUIMsgChangingTheme = Labels.getLabel("shGUIMsgChangingTheme");
	static final String LshGUIMsgThemeErr = Labels.getLabel("shGUIMsgThemeErr");
	
	public static int colorBgScreen;
	public static int colorBgScreenTitle;
	public static int colorBgScreenMenuBar;	
	public static int colorScreenButtonsText;
	public static int colorScreenTitleText;
	public static int colorTitleBarSeparator;
	public static int colorClockText;
	public static int colorBgContainer;
	public static int colorBalloonTitleText;
	public static int colorBalloonTextLeft;
	public static int colorBalloonTextRight;
	public static int colorBgCamera;
	public static int colorCameraText;
	public static int colorBgTabFolder;
	public static int colorTabFolderText;
	public static int colorTabFolderTextSelected;
	public static int colorTabFolderTextNotify;
	public static int colorTabFolderSeparator;
	public static int colorSymbolSelectorGrid;
	public static int colorSymbolSelectorText;
	public static int colorSymbolSelectorSelection;	
	public static int colorButtonText;
	public static int colorIconButtonText;
	public static int colorIconButtonTooltip;
	public static int colorCheckBoxText;
	public static int colorComboText;
	public static int colorComboCaption;
	public static int colorComboTextOpen;
	public static int colorLabelText;	
	public static int colorLinkText;
	public static int colorLinkSelection;	
	public static int colorProgressBarText;
	public static int colorStatusBarText;
	public static int colorFloatingComponentText;
	
	public static int colorDefaultListItemText;
	public static int colorListGroupText;
	
	public static int colorTextFieldCaption;
	public static int colorTextFieldText;
	public static int colorTextFieldCursor;
	
	/**
	 * Connector URL of the theme last loaded through setTheme(String); null after the bundled
	 * default is loaded.
	 */
	static String currentTheme = null;	
	
	/**
	 * Reads every value as three bytes, most significant first, so bytes 0x00 0x00 0x04 give 4.
	 * The order of the assignments is the color order in the file and differs from the order of
	 * the field declarations, so moving a line reads the wrong color into a field.
	 */
	private static void loadColors(InputStream in) throws IOException {
		// InputStream.read returns -1 at end of stream, which combines to -65793 here, so an empty
		// stream fails this check.
		int version = (in.read() << 16) + (in.read() << 8) + in.read();
		if (version < VERSION) // Theme is obsolete
			throw new RuntimeException("Incorrect theme version");
		// A zero here switches Screen.demoTheme on; any other value switches it off.
		int active = (in.read() << 16) + (in.read() << 8) + in.read();		
		if(active == 0)
			Screen.demoTheme = true;
		else
			Screen.demoTheme = false;
		// Number of colors stored in the stream; the 39 reads below run regardless of it.
		int nColors = (in.read() << 16) + (in.read() << 8) + in.read();
		colorBgScreen = (in.read() << 16) + (in.read() << 8) + in.read();
		colorBgScreenTitle = (in.read() << 16) + (in.read() << 8) + in.read();		
		colorBgScreenMenuBar = (in.read() << 16) + (in.read() << 8) + in.read();
		colorScreenButtonsText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorScreenTitleText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorClockText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTitleBarSeparator = (in.read() << 16) + (in.read() << 8) + in.read();
		colorBgContainer = (in.read() << 16) + (in.read() << 8) + in.read();
		colorBalloonTitleText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorBgCamera = (in.read() << 16) + (in.read() << 8) + in.read();
		colorCameraText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorBgTabFolder = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTabFolderText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTabFolderTextSelected = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTabFolderTextNotify = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTabFolderSeparator = (in.read() << 16) + (in.read() << 8) + in.read();
		colorSymbolSelectorGrid = (in.read() << 16) + (in.read() << 8) + in.read();
		colorSymbolSelectorText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorSymbolSelectorSelection = (in.read() << 16) + (in.read() << 8) + in.read();
		colorButtonText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorIconButtonText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorIconButtonTooltip = (in.read() << 16) + (in.read() << 8) + in.read();
		colorCheckBoxText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorComboText = (in.read() << 16) + (in.read() << 8) + in.read();		
		colorComboCaption = (in.read() << 16) + (in.read() << 8) + in.read();
		colorComboTextOpen = (in.read() << 16) + (in.read() << 8) + in.read();
		
		colorDefaultListItemText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorListGroupText = (in.read() << 16) + (in.read() << 8) + in.read();
		
		colorLabelText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorLinkText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorLinkSelection = (in.read() << 16) + (in.read() << 8) + in.read();		
		colorFloatingComponentText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorProgressBarText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorStatusBarText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTextFieldCaption = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTextFieldText = (in.read() << 16) + (in.read() << 8) + in.read();
		colorTextFieldCursor = (in.read() << 16) + (in.read() << 8) + in.read();		
		
		colorBalloonTextLeft = (in.read() << 16) + (in.read() << 8) + in.read();
		colorBalloonTextRight = (in.read() << 16) + (in.read() << 8) + in.read();	
		
		// Runs only when the stream declares more than N_COLORS colors, consuming three bytes per
		// extra color so the image section is read from its start.
		for (int i = 0; i < nColors - N_COLORS; i++) { // Skip additional colors
			in.read();
			in.read();
			in.read(); 
		}
		
	}
	
	/**
	 * Images follow the colors in the same stream and are taken from an ImageBundle in a fixed
	 * order that is the image order in the file.
	 */
	private static void loadImages(InputStream in) throws IOException {
		int nImages = (in.read() << 16) + (in.read() << 8) + in.read();
		ImageBundle bundle = new ImageBundle(in, true);
		balloon = bundle.nextImage();
		balloonArrow = bundle.nextImage();
		balloonSelected = bundle.nextImage();		
		bgContainer = bundle.nextImage();
		bgFloatingComponent = bundle.nextImage();
		bgMenuBar = bundle.nextImage();
		bgModal = bundle.nextImage();
		bgScreen = bundle.nextImage();
		bMenuLeft = bundle.nextImage();
		bMenuRight = bundle.nextImage();
		cbChecked = bundle.nextImage();
		cbUnchecked = bundle.nextImage();
		comboOpen = bundle.nextImage();
		comboText = bundle.nextImage();
		glCollapsed = bundle.nextImage();
		glExpanded = bundle.nextImage();
		icoDrive = bundle.nextImage();
		icoError = bundle.nextImage();
		icoFile = bundle.nextImage();
		icoFolder = bundle.nextImage();
		icoFolderUp = bundle.nextImage();
		icoInfo = bundle.nextImage();
		icoQuestion = bundle.nextImage();
		pBarEmpty = bundle.nextImage();
		pBarFull = bundle.nextImage();
		selection = bundle.nextImage();
		loading = bundle.nextImage();
		statusBar = bundle.nextImage();
		tabSelected = bundle.nextImage();
		tabUnselected = bundle.nextImage();
		tfInput = bundle.nextImage();
		transparency = bundle.nextImage();	
		vScroll = bundle.nextImage();
		vScrollThumb = bundle.nextImage();
		balloonRight = bundle.nextImage();
		balloonArrowRight = bundle.nextImage();	
		balloonSelectedRight = bundle.nextImage();
		
		// Extra images beyond N_IMAGES are read and dropped.
		for (int i = 0; i < nImages - N_IMAGES; i++) { // Skip additional images
			bundle.nextImage();
		}	
	}
	
	/**
	 * Colors must be read before images because both come from one sequential stream. If a read
	 * fails partway, fields already assigned keep their new values.
	 */
	private static void loadShTheme(InputStream in) throws IOException {
		loadColors(in);
		loadImages(in);
		
		// Sprite needs the image dimensions to be multiples of the frame size, or it throws.
		spriteLoading = new Sprite(loading, 16, 16);		
	}

	/**
	 * Loads the theme bundled under the themes resource path and marks no URL theme as current; it
	 * does not set Screen.themeSet.
	 */
	static void loadDefault() throws IOException {
		InputStream in = null;
		try {
			in = (new Object()).getClass().getResourceAsStream("/shm/mobile/shgui/themes/default.shtheme");
			loadShTheme(in);
			currentTheme = null;
		} finally {
			// Errors on close are ignored, including the case where no stream was obtained.
			try {
				in.close();
			} catch (Exception e) {}
		}
	}
	

	/**
	 * Opens the theme string as a Generic Connection Framework URL for reading, and closes both
	 * the stream and the connection whether loading succeeds or fails.
	 */
	static void loadThemeFromFS(String theme) throws IOException {
		StreamConnection conn = (StreamConnection) Connector.open(theme, Connector.READ);
		DataInputStream in = null;
		try {
			in = ((InputConnection) conn).openDataInputStream();
			loadShTheme(in);
		} finally {
			try {
				in.close();
			} catch (Exception e) {}
			try {
				conn.close();
			} catch (Exception e) {}				
		}
	}	
	
	/**
	 * Loads from a caller's stream without changing currentTheme or closing the stream.
	 */
	public static void setTheme(InputStream in) throws IOException {
		loadShTheme(in);
		Screen.themeSet = true;
	}
		
	/**
	 * A non-empty name is loaded on a new thread so the caller returns at once; an empty name
	 * reloads the bundled default on the calling thread.
	 */
	public static void setTheme(final String theme) throws IOException {
		// The busy dialog appears only when a theme is already set, not on the first load.
		if (Screen.themeSet) Screen.showBusyDialog(LshGUIMsgChangingTheme);
		
		if (theme.length() > 0) {
			// Load the theme file in the background, falling back to the default theme on failure
			new Thread() {
				public void run() {
					try {
						loadThemeFromFS(theme);
						// Recorded only after the load succeeds; on failure loadDefault resets it
						// to null.
						currentTheme = theme;
					} catch (Exception e) {
						e.printStackTrace();
						try {
							loadDefault();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						// The error is shown after the default theme has been reloaded or the
						// attempt has failed.
						Screen.showError(LshGUIMsgThemeErr);
						
					}
					// Reached after both success and fallback, so the busy dialog closes and the
					// screen repaints with whichever theme is now in place.
					Screen.hideBusyDialog();
					System.gc();					
					Screen.themeSet = true;
					if(Screen.getInstance() != null)
						Screen.getInstance().repaint();
				}
			}.start();
		} else {
			loadDefault();
			// On this path the dialog is hidden only when a Screen instance exists.
			if(Screen.getInstance() != null)
				Screen.hideBusyDialog();
			System.gc();		
			
			Screen.themeSet = true;
		}
	}
	
	/**
	 * Null when the bundled default is in use or no URL theme has been loaded.
	 */
	public static String getCurrentTheme() {
		return currentTheme;
	}
}
