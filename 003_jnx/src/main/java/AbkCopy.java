/*
 * Copies a chosen address book backup over the live address book files in two confirmed steps. The
 * constructor asks for confirmation. The first Next reads the three backup files, moves the
 * current files to temporary names and writes the backup in their place, then asks for the memory
 * card to be reinserted. The second Next deletes the moved files. Paths and the backup list come
 * from static fields of AbkRepair, so AbkRepair.startApp must have set them first.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AbkCopy extends Form implements CommandListener {

  Display display;

  /**
   * Each book is held as blocks of at most 4050 bytes, ended by a null entry, as readFile builds
   * it and writeFile expects it.
   */
  byte[][] book5, book7, book9;

  Command NXCMD = new Command("Next >", Command.OK, 0),
      EXCMD = new Command("Exit", Command.BACK, 1);

  /**
   * 0 before the copy, 2 after a successful copy while waiting for the card to be reinserted; a
   * failed copy leaves it at 0.
   */
  int state = 0;
  
  String bookName;

  public AbkCopy(Display display) {
    super("Copy Addressbook");
    this.display = display;
    System.gc();

    // AbkRepair strips the leading characters from each list entry, so a dot is put back here to
    // form the suffix added to each path.
    bookName = "." + AbkRepair.list.getString(AbkRepair.list.getSelectedIndex());
    append("\nCopy adress book\n    " + bookName + "?");

    addCommand(NXCMD);
    addCommand(EXCMD);
    setCommandListener(this);

    display.setCurrent(this);
  }

  public void commandAction(Command c, Displayable s) {
    if (c.getCommandType() == Command.BACK) {
      AbkRepair.quit();
    } else if (c.getCommandType() == Command.OK) {
      ensurePath();
      // Both steps replace the prompt, which is the first form item, and then re-add only the
      // commands that fit the result.
      delete(0); // clear previous message
      removeCommand(NXCMD);
      removeCommand(EXCMD);
      switch (state) {
        case 0:
          try {
            System.gc();
            // All three backups are read before anything is renamed, so a read failure leaves the
            // live files untouched.
            book5 = readFile(AbkRepair.path5 + bookName);
            book7 = readFile(AbkRepair.path7 + bookName);
            book9 = readFile(AbkRepair.path9 + bookName);
            // Removes leftovers of an earlier run so the renames below can use the temporary
            // names.
            AbkRepair.deleteTemp(); // delete previous temp files
            File.rename(AbkRepair.path5, "5f02.tmp");
            File.rename(AbkRepair.path7, "7f02.tmp");
            File.rename(AbkRepair.path9, "9f02.tmp");
            writeFile(AbkRepair.path5, book5); // copy selected backup
            writeFile(AbkRepair.path7, book7); // copy selected backup
            writeFile(AbkRepair.path9, book9); // copy selected backup
            append("\n Pull out MMC and\n  insert it again");
            addCommand(NXCMD);
            addCommand(EXCMD);
            state = 2;
          } catch (Exception e) {
            append(e.toString());
            addCommand(EXCMD);
            break;
          }
          break;
        case 2:
          try {
            AbkRepair.deleteTemp(); // delete previous temp files
            append("\n    Addressbook\n         repaired.");
            addCommand(EXCMD);
          } catch (Exception e) {
             // State stays 2, so Next retries the cleanup after another reinsertion.
             Alert alrt = new Alert("Error", e.toString(), null, null);
             display.setCurrent(alrt, this);
            append("\n Pull out MMC and\n  insert it again");
            addCommand(NXCMD);
            addCommand(EXCMD);
          }
          break;
      }
    }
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
    // Slots for each full block, a partial block and the null end marker. For example, 9000 bytes
    // give 5 slots, filled as 4050, 4050, 900, then null at index 3.
    byte[][] blockarr = new byte[remaining / 4050 + 3][];
    int blocknr = 0;
    while (remaining > 0) {
      int size = remaining <= 4050? remaining : 4050;
      blockarr[blocknr] = new byte[size];
      int l = file.read(handle, blockarr[blocknr], 0, size);
      // The handle is closed before failing so it is not left open.
      if (l != size) {
        file.close(handle);
        throw new Exception("Error reading " + name);
      }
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
    // Stops at the first null entry, so slots after the marker are never read.
    for (int blocknr = 0; blocks[blocknr] != null; blocknr++) {
      int size = blocks[blocknr].length;
      int l = file.write(handle, blocks[blocknr], 0, size);
      if (l != size) {
        file.close(handle);
        throw new Exception("Error writing " + name);
      }
    }
    file.close(handle);
  }
}
