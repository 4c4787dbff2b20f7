/*
 * On its first run, this code copies save data bundled in the app's assets into the app's private
 * data folder, its OBB folder and its external data folder. DoSmth is the entry point: it shows a
 * notice toast, whose counted letter helpers raise the static callCounter, and then calls
 * SmartDataRestoreForYou. That method checks a shared-preferences flag and, for each of three
 * known asset names it finds, hands the asset stream and a target folder to unZipIt. unZipIt
 * extracts zip entries only while callCounter equals expectedCount, so showNotice has to run first
 * in the same process. All strings are assembled from one-character helper methods.
 */
package com.sellerel;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SavesRestoringPortable extends Activity {

    // Bumped by the counted letter helpers while the notice toast is built; unZipIt refuses to run unless it equals expectedCount.
    private static int callCounter = 0;
    /**
     * Counting the counted helper calls in showNotice's message expression gives exactly 22, so
     * one showNotice call brings callCounter from 0 to this value. countedUpperMChar raises this
     * value by one per call, and each such call leaves the two sides unequal.
     */
    private static int expectedCount = 22;
    /**
     * The check matches on the last path segment only. new File(s).getName() of a bare asset name
     * returns the name unchanged. An empty array returns false, and the first match returns true
     * without scanning the rest.
     */
    public static boolean FileExists(final String[] paths, final String name) {
        for (final String s : paths) {
            if (new File(s).getName().equals(name))
                return true;
        }
        return false;
    }
    /**
     * Plain character helpers like this one never touch callCounter. Only the helpers whose names
     * start with counted do, so swapping one kind for the other inside showNotice changes the
     * count that unZipIt compares.
     */
    private static String space() {
        return " ";
    }
    private static String letterS() {
        return "s";
    }
    private static String equalsSign() {
        return "=";
    }

    private static String letterA() {
        return "a";
    }

    private static String letterG() {
        return "g";
    }

    private static String letterF() {
        return "f";
    }
    private static String letterX() {
        return "x";
    }
    private static String dot() {
        return ".";
    }

    /**
     * The whole body is guarded by a boolean in private shared preferences that defaults to false.
     * It is set to true with a synchronous commit before any extraction starts, so a restore that
     * fails partway is not tried again on a later call, even after a restart.
     */
    private static void SmartDataRestoreForYou(Context mContext, final AssetManager am, final String PackageName) throws Exception {
        if(!mContext.getSharedPreferences(letterS() + letterA() + letterV() + letterE() + letterG() + letterA() + letterM() + letterE(), Context.MODE_PRIVATE).getBoolean(letterN() + letterOLower() + letterT() + letterF() + letterI() + letterR() + letterS() + letterT(), false)) {
            mContext.getSharedPreferences(letterS() + letterA() + letterV() + letterE() + letterG() + letterA() + letterM() + letterE(), Context.MODE_PRIVATE).edit().putBoolean(letterN() + letterOLower() + letterT() + letterF() + letterI() + letterR() + letterS() + letterT(), true).commit();
            Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterUpperS() + letterM() + letterUpperD() + letterUpperR() + colon() + space() + letterUpperS() + letterT() + letterA() + letterR() + letterT() + letterI() + letterN() + letterG() + dot() + dot() + dot());
            // list("") returns only the top level of the assets. Each name is logged with its
            // index in brackets, and the three checks below look for exact names in this array.
            final String[] assetNames = am.list("");
            for (int i = 0; i < assetNames.length; ++i) {
                Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterUpperL() + letterI() + letterS() + letterT() + letterUpperF() + letterI() + letterL() + letterE() + letterS() + openBracket() + i + closeBracket() + space() + equalsSign() + space() + assetNames[i]);
            }
            // Each of the three restore blocks has its own try/catch. A failure in one shows a
            // long toast, logs the exception message and prints the stack trace, but the next
            // asset is still tried.
            if (FileExists(assetNames, letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA()+ letterV() + letterE())) {
                try {
                    // The target is an absolute path ending in the package name, with no trailing
                    // separator. unZipIt joins entry names onto it through new File(parent,
                    // child), which supplies the separator.
                    final String internalDataPath = slash() + letterD() + letterA() + letterT() + letterA() + slash() + letterD() + letterA() + letterT() + letterA() + slash() + mContext.getPackageName();
                    Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() + letterV() + letterE() + space() + colon() + space() + letterUpperR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterI() + letterN() + letterG() + dot() + dot() + dot());

                    // Only this asset goes through decryption. The cipher is initialised to
                    // decrypt with the fixed 16-byte IV and 16-byte key below. The decrypting
                    // happens lazily inside unZipIt's reads, through the CipherInputStream, not at
                    // this point.
                    final Cipher cipher = Cipher.getInstance(letterUpperA() + letterUpperE() + letterUpperS() + slash() + letterUpperC() + letterUpperB() + letterUpperC() + slash() + letterUpperP() + letterUpperK() + letterUpperC() + letterUpperS() + digitFive() + letterUpperP() + letterA() + letterD() + letterD() + letterI() + letterN() + letterG());
                    byte[] ivValue = {0x68, 0x26, 0x18, (byte) 0x8A, 0x70, 0x02, 0x42, (byte) 0xF2, (byte) 0xBA, (byte) 0x9F, 0x53, 0x1C, 0x11, 0x2D, (byte) 0x98, 0x6E};
                    IvParameterSpec iv = new IvParameterSpec(ivValue);
                    byte[] encryptionKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, letterUpperA() + letterUpperE() + letterUpperS());
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                    InputStream fis = am.open(letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() + letterV() + letterE());
                    CipherInputStream cis = new CipherInputStream(fis, cipher);
                    // Any exception thrown while reading, decrypting or writing ends this block in
                    // its catch. Files already extracted by then stay on disk.
                    unZipIt(cis, internalDataPath);
                    Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() + letterV() + letterE() + colon() + space() + letterUpperS() + letterU() + letterC() + letterC() + letterE() + letterS() + letterS() + letterF() + letterU() + letterL() + letterL() + letterY() + space() + letterR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterE() + letterD());
                } catch (Exception e) {
                    Toast.makeText(mContext, letterUpperE() + letterR() + letterR() + letterOLower() + letterR() + colon() + space() + letterUpperC() + letterA() + letterN() + quoteMark() + letterT() + space() + letterR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterE() + space() + letterI() + letterN() + letterT() + letterE() + letterR() + letterN() + letterA() + letterL() + space() + letterD() + letterA() + letterT() + letterA(), Toast.LENGTH_LONG).show();
                    Log.e(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() +letterV() + letterE() + colon() + space() + letterUpperM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + colon() + space() + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (FileExists(assetNames, letterE() + letterX() + letterT() + letterOLower() + letterB() + letterB() + dot() + letterS() + letterA() +letterV() + letterE())) {
                try {
                    // getObbDir gives the app's own OBB folder. The added slash does not change
                    // where files land, because File joins each entry name onto the folder.
                    final String obbPath = mContext.getObbDir().getAbsolutePath() + "" + slash();
                    Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterE() + letterX() + letterT() + letterOLower() + letterB() + letterB() + dot() + letterS() + letterA() +letterV() + letterE() + colon() + space() + letterUpperR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterI() + letterN() + letterG() + dot() + dot() + dot());
                    // Unlike the first asset, this one is passed to unZipIt as a plain zip stream,
                    // with no cipher in between.
                    unZipIt(am.open(letterE() + letterX() + letterT() + letterOLower() + letterB() + letterB() + dot() + letterS() + letterA() + letterV() + letterE()), obbPath);
                    Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterE() + letterX() + letterT() + letterOLower() + letterB() + letterB() + dot() + letterS() + letterA() +letterV() + letterE() + colon() + space() + letterUpperS() + letterU() + letterC() + letterC() + letterE() + letterS() + letterS() + letterF() + letterU() + letterL() + letterL() + letterY() + space() + letterR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterE() + letterD());
                } catch (Exception e) {
                    Toast.makeText(mContext, letterUpperE() + letterR() + letterR() + letterOLower() + letterR() + colon() + space() + letterUpperC() + letterA() + letterN() + quoteMark() + letterT() + space() + letterR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterE() + space() + letterOLower() + letterB() + letterB(), Toast.LENGTH_LONG).show();
                    Log.e(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterE() + letterX() + letterT() + letterOLower() + letterB() + letterB() + dot() + letterS() + letterA() +letterV() + letterE() + colon() + space() + letterUpperM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + colon() + space() + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (FileExists(assetNames, letterE() + letterX() + letterT() + letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() +letterV() + letterE())) {
                try {
                    // The path is built from getExternalStorageDirectory plus a fixed subpath that
                    // ends in the package name and a slash. As with the OBB asset, these entries
                    // are read as an unencrypted zip.
                    final String externalDataPath = Environment.getExternalStorageDirectory() + "" + slash() + letterUpperA() + letterN() + letterD() + letterR() + letterOLower() + letterI() + letterD() + slash() + letterD() + letterA() + letterT() + letterA() + slash() + mContext.getPackageName() + "" + slash();
                    Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterE() + letterX() + letterT() + letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() +letterV() + letterE() + colon() + space() + letterUpperR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterI() + letterN() + letterG() + dot() + dot() + dot());
                    unZipIt(am.open(letterE() + letterX() + letterT() + letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() + letterV() + letterE()), externalDataPath);
                    Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterE() + letterX() + letterT() + letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() +letterV() + letterE() + colon() + space() + letterUpperS() + letterU() + letterC() + letterC() + letterE() + letterS() + letterS() + letterF() + letterU() + letterL() + letterL() + letterY() + space() + letterR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterE() + letterD());
                } catch (Exception e) {
                    Toast.makeText(mContext, letterUpperE() + letterR() + letterR() + letterOLower() + letterR() + colon() + space() + letterUpperC() + letterA() + letterN() + quoteMark() + letterT() + space() + letterR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterE() + space() + letterE() + letterX() + letterT() + letterE() + letterR() + letterN() + letterA() + letterL() + space() + letterD() + letterA() + letterT() + letterA() + dot() + dot() + dot(), Toast.LENGTH_LONG).show();
                    Log.e(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterE() + letterX() + letterT() + letterD() + letterA() + letterT() + letterA() + dot() + letterS() + letterA() +letterV() + letterE() + colon() + space() + letterUpperM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + colon() + space() + e.getMessage());
                    e.printStackTrace();
                }
            }

            // This is logged after all three blocks, whether or not any asset was present and
            // whether or not any block failed.
            Log.i(PackageName + colon() + letterS() + letterA() + letterV() + letterE() + letterM() + letterE() + letterS() + letterS() + letterA() + letterG() + letterE() + letterS(), letterUpperR() + letterE() + letterS() + letterT() + letterOLower() + letterR() + letterI() + letterN() + letterG() + space() + letterC() + letterOLower() + letterM() + letterP() + letterL() + letterE() + letterT() + letterE() + letterD());
        }
    }

    /**
     * It calls countedUpperMChar, which raises expectedCount by one per call. Called after
     * showNotice, it leaves callCounter one short, so every later unZipIt call throws before
     * extracting anything.
     */
    private static void countUpperM(Context mContext) {
        countedUpperMChar();
    }
    private static String letterUpperE() {
        return "E";
    }
    private static String quoteMark() {
        return "'";
    }

    /**
     * Counted helpers such as this one increment callCounter before returning their character.
     * showNotice calls this one twice, and each call adds one.
     */
    private static String countedSpace() {
        callCounter++;
        return " ";
    }

    /**
     * This is the public entry point, and the order matters. showNotice must run first, because
     * its 22 counted calls raise callCounter from 0 to expectedCount. If the restore ran first,
     * unZipIt would compare 0 against 22 and throw. callCounter is never reset, so a second call
     * in the same process takes it to 44; the first-run flag then keeps unZipIt from being
     * reached. Any exception that gets here is printed and not rethrown.
     */
    public static void DoSmth(final Context mContext) {
        try {
            showNotice(mContext, 3);
            final AssetManager asset = mContext.getAssets();

            final String PackageName = mContext.getPackageName();
            SmartDataRestoreForYou(mContext, asset, PackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String letterUpperD() {
        return "D";
    }
    private static String letterU() {
        return "u";
    }
    private static String exclamationMark() {
        return "!";
    }

    private static String letterN() {
        return "n";
    }

    private static String colon() {
        return ":";
    }

    private static String countedUpperT() {
        callCounter++;
        return "T";
    }

    private static String letterL() {
        return "l";
    }

    private static String countedLetterO() {
        callCounter++;
        return "o";
    }

    private static String letterE() {
        return "e";
    }

    private static String letterUpperL() {
        return "L";
    }

    private static String countedUpperM() {
        callCounter++;
        return "M";
    }

    private static String letterD() {
        return "d";
    }

    private static String letterP() {
        return "p";
    }
    private static String letterUpperR() {
        return "R";
    }

    private static String letterB() {
        return "b";
    }

    private static String digitFive() {
        return "5";
    }

    private static String closeBracket() {
        return "]";
    }
    private static String letterUpperC() {
        return "C";
    }

    private static String slash() {
        return "/";
    }

    private static String openBracket() {
        return "[";
    }

    private static String countedLetterM() {
        callCounter++;
        return "m";
    }

    private static String letterY() {
        return "y";
    }

    private static String letterOLower() {
        return "o";
    }

    private static String letterUpperB() {
        return "B";
    }

    private static String countedLetterY() {
        callCounter++;
        return "y";
    }

    private static String countedLetterA() {
        callCounter++;
        return "a";
    }

    private static String countedUpperS() {
        callCounter++;
        return "S";
    }

    private static String letterR() {
        return "r";
    }

    private static String letterUpperP() {
        return "P";
    }

    private static String letterV() {
        return "v";
    }

    private static String letterI() {
        return "i";
    }

    private static String countedLetterB() {
        callCounter++;
        return "b";
    }

    private static String countedUpperG() {
        callCounter++;
        return "G";
    }

    private static String letterUpperY() {
        return "Y";
    }

    private static String letterUpperK() {
        return "K";
    }

    private static String countedLetterE() {
        callCounter++;
        return "e";
    }

    private static String letterT() {
        return "t";
    }

    private static String letterM() {
        return "m";
    }

    private static String countedLetterV() {
        callCounter++;
        return "v";
    }

    private static String countedLetterF() {
        callCounter++;
        return "f";
    }

    private static String letterC() {
        return "c";
    }

    private static String letterH() {
        return "h";
    }

    private static String letterUpperM() {
        return "M";
    }

    private static String letterUpperS() {
        return "S";
    }

    private static String countedLetterD() {
        callCounter++;
        return "d";
    }

    private static String letterUpperF() {
        return "F";
    }

    private static void unZipIt(InputStream incomingValues, final String outputFolder) throws Exception {
        // The first check runs before the ZipInputStream is created. On a mismatch it throws
        // without opening any output file, and the caller's catch shows its failure toast.
        if(expectedCount!=callCounter){
            throw new Exception(letterUpperS()+letterY()+letterS()+letterT()+letterE()+letterM()+space()+letterE()+letterR()+letterR()+letterOLower()+letterR()+dot()+dot()+dot());
        }
        // This wraps either the raw asset stream or the decrypting stream. Each getNextEntry call
        // moves to the next entry's data, so entries are written strictly in archive order.
        final ZipInputStream zis = new ZipInputStream(incomingValues);
        // One 8192-byte buffer is reused for every entry. Each read call returns at most that many
        // bytes and returns -1 once the current entry is exhausted, which ends the copy loop.
        final byte[] buffer = new byte[8192];

        if(expectedCount!=callCounter){
            throw new Exception(letterUpperS()+letterY()+letterS()+letterT()+letterE()+letterM()+space()+letterE()+letterR()+letterR()+letterOLower()+letterR()+exclamationMark()+space()+letterP()+letterL()+letterE()+letterA()+letterS()+letterE()+space()+letterD()+letterOLower()+letterN()+quoteMark()+letterT()+space()+letterC()+letterH()+letterE()+letterA()+letterT()+dot()+dot()+dot());
        }
        // The loop stops when getNextEntry returns null. An empty archive therefore writes nothing
        // and returns normally.
        for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
            // Directory entries write nothing. Folders are created by mkdirs on each file's
            // parent, so an archive holding only file entries still produces its tree. For
            // example, an entry named a/b/c.dat creates outputFolder/a/b and then the file inside
            // it.
            if (!zipEntry.isDirectory()) {
                final File newFile = new File(outputFolder, zipEntry.getName());
                newFile.getParentFile().mkdirs();

                // Because append is false, an existing file at this path is truncated and fully
                // replaced by the entry's bytes.
                final FileOutputStream fos = new FileOutputStream(newFile, false);
                // If the counts differ here, the empty file just created stays on disk, along with
                // every file written for earlier entries. The output stream and the zip stream are
                // closed before the exception is thrown.
                if(expectedCount!=callCounter){
                    fos.close();
                    zis.closeEntry();
                    zis.close();
                    throw new Exception(letterUpperY()+letterOLower()+letterU()+space()+letterA()+letterR()+letterE()+space()+letterC()+letterL()+letterE()+letterV()+letterE()+letterR()+dot()+dot()+dot());
                }
                // Copying continues until read returns a value that is not positive. For example,
                // an entry of 20000 bytes is written in chunks of 8192, 8192 and 3616 bytes.
                for (int len; (len = zis.read(buffer)) > 0; ) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
            // This check runs after every entry, file or directory, before the entry is closed and
            // the next one is read.
            if(expectedCount!=callCounter){
                zis.closeEntry();
                zis.close();
                throw new Exception(letterUpperA()+letterN()+letterD()+space()+letterA()+letterG()+letterA()+letterI()+letterN()+dot()+dot()+dot());
            }
            zis.closeEntry();
        }
        // The zip stream is closed here only when the loop finishes normally. The mismatch
        // branches above close it themselves before throwing.
        zis.close();
    }

    private static String countedLetterI() {
        callCounter++;
        return "i";
    }

    /**
     * Unlike the counted helpers, this one raises expectedCount instead of callCounter.
     * Character.toString('M') returns a one-character string.
     */
    private static String countedUpperMChar() {
        expectedCount++;
        return Character.toString('M');
    }

    private static void showNotice(Context mContext, final int dataValue2) {
        // The message is built entirely from counted helpers, so each call raises callCounter by
        // 22 before the toast is shown. That is the only place in this class where callCounter
        // grows.
        Toast.makeText(mContext, countedUpperM() + countedLetterO() + countedLetterD() + countedLetterI() + countedLetterF() + countedLetterI() + countedLetterE() + countedLetterD() + countedSpace() + countedLetterB() + countedLetterY() + countedSpace() + countedUpperS() + countedLetterA() + countedLetterV() + countedLetterE() + countedUpperT() + countedLetterO() + countedUpperG() + countedLetterA() + countedLetterM() + countedLetterE(), Toast.LENGTH_LONG).show();
    }

    private static String letterUpperA() {
        return "A";
    }

}
