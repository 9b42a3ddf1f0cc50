/*
 * Edits application settings held in Main.settings. show records the screen that was current,
 * switches to this panel and loads every stored value into the widgets. Set runs saveSettings and
 * returns to that caller only if it succeeds; Cancel returns without saving. The last* fields
 * snapshot connection type, language and avatars at load, so saving can tell which of them changed
 * and apply only those. The proxy host and port fields are in the panel only while the HTTPS
 * connection type is chosen.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Button;
import shm.mobile.shgui.CheckBox;
import shm.mobile.shgui.ComboBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.Slider;
import shm.mobile.shgui.SliderListener;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.ComboBoxActionListener;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.ShMessengerClient;
import shm.mobile.shmessenger.core.Constants;

public class ScreenSettings extends Panel implements CommandListener, ComboBoxActionListener, SliderListener {

    public static final String LthemesErrNotConnected = Labels.getLabel("themesErrNotConnected");
    private final Command cmdSet = new Command(this, Labels.getLabel("settingsSet"));
    private final Command cmdCancel = new Command(this, Labels.getLabel("shGUICmdCancel"));
    private int lastConnType;
    private int lastLanguageIndex;
    private boolean lastImAvatars;
    private ComboBox cConnType;
    private ComboBox cLanguages;
    private ComboBox cFontSize;
    private CheckBox cbVibration;
    private CheckBox cbLight;
    private CheckBox cbImAvatars;
    private CheckBox cbConfirmExit;
    private CheckBox cbVirtualKeyboard;
    private CheckBox cbRecentHistory;
    private TextField tProxyHost;
    private TextField tProxyPort;
    private Slider sVolume;
    private Button bSetTheme;
    /**
     * Screen to return to on Set or Cancel; saveSettings can redirect it to the services screen.
     */
    public Widget caller;

    public ScreenSettings(Screen screen) {
        super(screen, new VerticalLayout());
        setTitle(Labels.getLabel("settingsTitle"));
        init();
    }

    private void init() {
        setCommandListener(this);
        addMenuCommand(cmdSet);
        setBackCommand(cmdCancel);
        cbVibration = new CheckBox(this, Labels.getLabel("settingsVibration"));
        cbLight = new CheckBox(this, Labels.getLabel("settingsBacklight"));
        cbImAvatars = new CheckBox(this, Labels.getLabel("settingsImAvatars"));
        cbVirtualKeyboard = new CheckBox(this, Labels.getLabel("settingsUseVirtualKeyboard"));
        cbConfirmExit = new CheckBox(this, Labels.getLabel("settingsConfirmExit"));

        cbRecentHistory = new CheckBox(this, Labels.getLabel("settingsShowRecentHistory"));
        // The theme button only opens themes when the client state is STATE_IM_CONNECTED;
        // otherwise it shows an info message.
        bSetTheme = new Button(this, Labels.getLabel("settingsSetTheme")) {

            protected void action() {
                if (Main.ref.getState() != ShMessengerClient.STATE_IM_CONNECTED) {
                    Screen.showInfo(LthemesErrNotConnected);
                } else {
                    UI.ref.showThemes();
                }
            }
        };
        cConnType = new ComboBox(this, Labels.getLabel("settingsConnType"));
        cConnType.addItem(Labels.getLabel("settingsConnDirect"));
        cConnType.addItem(Labels.getLabel("settingsConnHTTP"));
        cConnType.addItem(Labels.getLabel("settingsConnHTTPS"));
        cConnType.setActionListener(this);

        tProxyHost = new TextField(this, Labels.getLabel("settingsProxyHost"));
        tProxyPort = new TextField(this, Labels.getLabel("settingsProxyPort"));
        // Item order must match Constants.langs, since loadSettings and saveSettings use the same
        // index for both.
        cLanguages = new ComboBox(this, Labels.getLabel("settingsLanguage"));
        cLanguages.addItem(Labels.getLabel("settingsLang_ar-sy"));
        cLanguages.addItem(Labels.getLabel("settingsLang_ar-iq"));
        cLanguages.addItem(Labels.getLabel("settingsLang_fa"));
        cLanguages.addItem(Labels.getLabel("settingsLang_en"));
        cLanguages.addItem(Labels.getLabel("settingsLang_fr"));
        cLanguages.addItem(Labels.getLabel("settingsLang_id"));
        cLanguages.addItem(Labels.getLabel("settingsLang_ro"));
        cLanguages.addItem(Labels.getLabel("settingsLang_vi"));
        cLanguages.addItem(Labels.getLabel("settingsLang_zh-cn"));
        append(cLanguages);
        cFontSize = new ComboBox(this, Labels.getLabel("settingsFontSize"));
        cFontSize.addItem(Labels.getLabel("settingsFontSizeAuto"));
        cFontSize.addItem(Labels.getLabel("settingsFontSizeSmall"));
        cFontSize.addItem(Labels.getLabel("settingsFontSizeMedium"));
        cFontSize.addItem(Labels.getLabel("settingsFontSizeLarge"));
        append(cFontSize);

        sVolume = new Slider(this, Labels.getLabel("settingsVolume"));
        sVolume.setMaxValue(10);
        append(sVolume);

        append(cbVibration);
        append(cbLight);
        append(cbImAvatars);
        append(cbRecentHistory);
        append(cbVirtualKeyboard);
        append(cbConfirmExit);
        append(bSetTheme);
        // Appended last, so the proxy fields that refreshScreen adds appear right after it.
        append(cConnType);
    }

    /**
     * Runs on every show, so unsaved edits from a previous visit are replaced by stored values.
     * The vibration, backlight, confirmExit, virtualKeyboard, fontSize, sndVolume and
     * recentHistory keys must already exist; only imAvatars gets a default here.
     */
    private void loadSettings() {
        if (Main.settings.get("imAvatars") == null) {
            // Avatars default to on only if the screen is wide enough.
            Main.settings.put("imAvatars", Screen.getInstance().getWidth() > 175 ? "true" : "false");
        }
        cbVibration.setSelected(Main.settings.get("vibration").equals("true"));
        cbLight.setSelected(Main.settings.get("backlight").equals("true"));
        cbImAvatars.setSelected(Main.settings.get("imAvatars").equals("true"));
        cbConfirmExit.setSelected(Main.settings.get("confirmExit").equals("true"));
        cbVirtualKeyboard.setSelected(Main.settings.get("virtualKeyboard").equals("true"));
        if (Main.settings.get("connType") != null) {
            int ct = Integer.parseInt(Main.settings.get("connType").toString());
            cConnType.setSelectedIndex(ct);
            refreshScreen(ct);
        }
        String lang = (String) Main.settings.get("language");
        // A stored language not found in Constants.langs leaves the combo selection as it was.
        for (int i = 0; i < Constants.langs.length; i++) {
            if (Constants.langs[i].equals(lang)) {
                cLanguages.setSelectedIndex(i);
                break;
            }
        }

        if (Main.settings.containsKey("proxyHost")) {
            tProxyHost.setText(Main.settings.get("proxyHost").toString());
        }
        if (Main.settings.containsKey("proxyPort")) {
            tProxyPort.setText(Main.settings.get("proxyPort").toString());
        }

        // Snapshots taken after loading, compared against in saveSettings.
        lastConnType = cConnType.getSelectedIndex();
        lastLanguageIndex = cLanguages.getSelectedIndex();
        lastImAvatars = cbImAvatars.isSelected();
        cFontSize.setSelectedIndex(Integer.parseInt(Main.settings.get("fontSize").toString()));

        sVolume.setValue(Integer.parseInt(Main.settings.get("sndVolume").toString()));
        sVolume.setListener(this);

        cbRecentHistory.setSelected(Main.settings.get("recentHistory").equals("true"));
    }

    /**
     * Returns false only when the user refuses the disconnect that a connection-type change needs
     * while connected; the screen then stays open with the old type restored.
     */
    private boolean saveSettings() {
        Main.settings.put("vibration", cbVibration.isSelected() + "");
        Main.settings.put("backlight", cbLight.isSelected() + "");
        Main.settings.put("imAvatars", cbImAvatars.isSelected() + "");
        Main.settings.put("confirmExit", cbConfirmExit.isSelected() + "");
        Main.settings.put("fontSize", cFontSize.getSelectedIndex() + "");
        Main.settings.put("virtualKeyboard", cbVirtualKeyboard.isSelected() + "");
        TextField.useVirtualKeyboard = cbVirtualKeyboard.isSelected();
        if (Main.ref.isConnected() && cConnType.getSelectedIndex() != lastConnType) {
            int result = Screen.showQuestion(Labels.getLabel("settingsMsgConnTypeConfirm"));
            if (result != 0) {
                cConnType.setSelectedIndex(lastConnType);
                refreshScreen(lastConnType);
                return false;
            } else {
                // After the disconnect, Set returns to the services screen rather than the screen
                // that opened settings.
                caller = UI.ref.screenServices;
                Main.ref.disconnect();
            }
        }
        if (lastLanguageIndex != cLanguages.getSelectedIndex()) {
            Screen.showBusyDialog(Labels.getLabel("settingsMsgGetLang"));
            try {
                Main.ref.setLanguage(cLanguages.getSelectedIndex());
                lastLanguageIndex = cLanguages.getSelectedIndex();
                Main.settings.put("language", Constants.langs[lastLanguageIndex] + "");
                Screen.hideBusyDialog();
                Screen.showInfo(Labels.getLabel("settingsMsgApplyLang"));
            } catch (Exception err) {
                // If the language cannot be set, the combo reverts and lastLanguageIndex keeps its
                // old value.
                cLanguages.setSelectedIndex(lastLanguageIndex);
                Screen.hideBusyDialog();
                Screen.showInfo(Labels.getLabel("settingsErrLang"));
            }
        }
        lastConnType = cConnType.getSelectedIndex();
        Main.ref.setConnectionType(lastConnType);
        Main.settings.put("proxyHost", tProxyHost.getText() + "");
        Main.settings.put("proxyPort", tProxyPort.getText() + "");

        if (Main.ref.isConnected() && cbImAvatars.isSelected() != lastImAvatars) {
            UI.ref.setIMAvatarsVisible(cbImAvatars.isSelected());
        }
        lastImAvatars = cbImAvatars.isSelected();

        Widget.screen.setFontSize(cFontSize.getSelectedIndex());


        Main.settings.put("sndVolume", sVolume.getValue() + "");
        // The slider runs 0 to 10, scaled to 0 to 100; for example, 7 gives 70.
        Screen.sndVolume = (int) sVolume.getValue() * 10;

        Main.settings.put("recentHistory", cbRecentHistory.isSelected() + "");
        return true;
    }

    /**
     * isVisible guards keep a field from being appended twice or removed when absent.
     */
    private void refreshScreen(int connType) {
        if (connType == Constants.CONNECTION_HTTPS) {
            if (!tProxyHost.isVisible()) {
                append(tProxyHost);
            }
            if (!tProxyPort.isVisible()) {
                append(tProxyPort);
            }
        } else {
            if (tProxyPort.isVisible()) {
                remove(tProxyPort);
            }
            if (tProxyHost.isVisible()) {
                remove(tProxyHost);
            }
        }
    }

    public void show() {
        caller = Widget.screen.getCurrent();
        Widget.screen.setCurrent(this);
        loadSettings();
    }

    /**
     * The combo index is used directly as a connection type, so cConnType items must follow the
     * Constants connection values.
     */
    public void itemSelected(int index) {
        refreshScreen(index);
    }

    /**
     * Plays a preview at the slider's level, then restores the old volume, so the real volume
     * changes only when saveSettings runs.
     */
    public void valueChanged(long value) {
        int tmp = Screen.sndVolume;
        Screen.sndVolume = (int) value * 10;
        Screen.play("/shm/mobile/shgui/res/snd/sndInfo.wav");

        Screen.sndVolume = tmp;
    }

    public void commandAction(Command cmd) {
        if (cmd.equals(cmdCancel)) {
            Widget.screen.setCurrent(caller);
        } else if (cmd.equals(cmdSet)) {
            if (saveSettings()) {
                Widget.screen.setCurrent(caller);
            }
        }
    }
}
