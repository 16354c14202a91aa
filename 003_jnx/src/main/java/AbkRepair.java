/*
 * Starts the address book tool: opens the gateway, works out a base path and the three address
 * book paths from it, then lists the backups found on disk. Choosing a list entry hands over to
 * AbkCopy, which uses the static list, paths, deleteTemp and quit defined here. If setup fails, an
 * error form with only Exit is shown instead and no list is built.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import jnx.Filesystem;
import jnx.Gateway;

public class AbkRepair extends MIDlet implements CommandListener {

  static boolean gatewayOpen = false;
  /**
   * Set by the constructor so the static quit can end the MIDlet from other screens.
   */
  static AbkRepair instance;
  static Display display;
  static List list;
  static String IMEI;
  static String path = "", path5, path7, path9;

  byte[][] book5, book7, book9;

  static Command CMDEX = new Command("Exit", Command.BACK, 1);

  static final String[] items =
      {
        " Search", " Copy", " Backup", " Repair"
      };

  static Image[] imgs = new Image[4];

  public AbkRepair() {
    instance = this;
    display = Display.getDisplay(this);
  }

  public void startApp() {
    int i;

    // Try to open the native gateway
    gatewayOpen = Gateway.open(true);

    // probe the file system, the result is ignored
    try {
      File.exists("");
    } catch (Exception e) { }

    IMEI = System.getProperty("com.siemens.IMEI");
    // A fixed fallback keeps IMEI non-null for the comparison below.
    if (IMEI == null) IMEI = "000000000000000";

    try {
      String platform;

      platform = System.getProperty("microedition.platform");
      if (platform == null || !platform.startsWith("")) {
        throw new Exception("Sorry, this midlet is for SL4x only");
      }

      if (!IMEI.equals("")) {
        // retry the access with an extended path
        for (i = 0; i < 5 ; i++) {
          path = "" + path;
          try {
            // test for conected drive
            if (File.exists(path) >= 0) break;
          } catch (Exception e) { }
          if (i == 4) throw new Exception("Cannot access addressbook");
        }
      } else {
        path = ".";
      }

      // All three book paths share the base path found above.
      path5 = path + "";
      path7 = path + "";
      path9 = path + "";
    } catch (Exception e) {
      // Setup errors end startApp here, so list stays null and no backup can be chosen.
      Form form = new Form("Error");
      form.append(e.getMessage());
      form.addCommand(CMDEX);
      form.setCommandListener(this);
      display.setCurrent(form);
      return;
    }

    list =  new List("Backups", List.IMPLICIT);
    
    String[] logfiles = Filesystem.readdir("a:\\Address book\\");
    for (i=0; i < logfiles.length; i++){
      String s = logfiles[i];
      // Only names starting with '5' are listed, one entry per backup set. The first nine
      // characters are dropped, and AbkCopy puts a dot in front of the rest.
      if (s.charAt(0) == '5' && !s.endsWith("")) {
        list.append(s.substring(9,s.length()), null);
      }
    }
    list.addCommand(new Command("Exit", Command.BACK, 1));
    list.setCommandListener(this);

    display.setCurrent(list);
    
  }

  public void pauseApp() {}

  public void destroyApp(boolean cond) {}

  public static void quit() {
    instance.notifyDestroyed();
  }

  /**
   * Serves both the backup list and the error form: Exit quits, and any other command, such as the
   * implicit list selection, opens the copy screen for the selected entry.
   */
  public void commandAction(Command c, Displayable d) {
    if (c.getCommandType() == Command.BACK) {
      notifyDestroyed();
    } else {
      new AbkCopy(display);
    }
  }

  /**
   * Each delete has its own try so a missing file does not stop the others. It runs before a copy
   * and again as the final cleanup.
   */
  public static void deleteTemp() {
      // delete previous temp files
    try { File.delete("5f02.tmp"); } catch (Exception e) { }
    try { File.delete("7f02.tmp"); } catch (Exception e) { }
    try { File.delete("9f02.tmp"); } catch (Exception e) { }
    try { File.delete("old5.tmp"); } catch (Exception e) { }
    try { File.delete("old7.tmp"); } catch (Exception e) { }
    try { File.delete("old9.tmp"); } catch (Exception e) { }
  }
  
  private void ensurePath() {
    // probe the file system, the result is ignored
    try {
      File.exists("");
    } catch (Exception e) { }
  }

  private byte[][] readFile(String name) throws Exception {
    File file = new File();
    int handle = file.open(name);
    if (handle < 0) throw new Exception("Cannot open " + name);
    int remaining = file.length(handle);
    byte[][] blockarr = new byte[remaining / 4050 + 3][];
    int blocknr = 0;
    while (remaining > 0) {
      int size = remaining <= 4050? remaining : 4050;
      blockarr[blocknr] = new byte[size];
      int l = file.read(handle, blockarr[blocknr], 0, size);
      if (l != size) 
        throw new Exception("Error reading " + name);
      remaining -= l;
      blocknr++;
    }
    blockarr[blocknr] = null;
    file.close(handle);
    return blockarr;
  }
  
  private void writeFile(String name, byte[][] blocks) throws Exception {
    File file = new File();
    int handle = file.open(name);
    if (handle < 0) throw new Exception("Cannot open " + name);
    for (int blocknr = 0; blocks[blocknr] != null; blocknr++) {
      int size = blocks[blocknr].length;
      int l = file.write(handle, blocks[blocknr], 0, size);
      if (l != size)
        throw new Exception("Error writing " + name);
    }
    file.close(handle);
  }
}
