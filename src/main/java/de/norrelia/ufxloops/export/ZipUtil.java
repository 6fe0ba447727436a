package de.norrelia.ufxloops.export;

import de.norrelia.ufxloops.core.SampleUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility Methods for creating and extracting Zip Archives.
 */
public final class ZipUtil {

    /**
     * Extracts zip archive.
     * @param fromArchive Filepath for zip archive.
     * @param checkSignature <b>true</b>, if signature should be verified. If signature
     * does not match, directory will be removed automatically.
     * @return Root directory after extraction or null if something went wrong.
     */
    public static String extractArchive(String fromArchive, boolean checkSignature) {
        ZipInputStream zis = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        String rootDirectory = null;


        try {
            // The file is first opened as a ZipFile. A missing or non-zip file returns null before
            // anything is written.
            if (!isValidZip(new File(fromArchive))) {
                return null;
            }
            inputStream = new FileInputStream(fromArchive);
            bis = new BufferedInputStream(inputStream);
            zis = new ZipInputStream(bis);
            File fileParent = new File(fromArchive);
            fileParent = fileParent.getParentFile();
            File currentDirectory = fileParent;

            while (true) {
                ZipEntry ze = zis.getNextEntry();

                if (ze == null) {
                    break;
                }

                String name = ze.getName();

                if (rootDirectory == null) {
                    // The root directory is taken from the first entry name. If that name has no
                    // "/", substring throws and the method returns null. All later entries go into
                    // this same directory.
                    rootDirectory = name.substring(0, name.indexOf("/"));

                    if (rootDirectory.length() < 3) {
                    }

                    currentDirectory = new File(fileParent, rootDirectory);

                    // Rejects a root name that resolves outside the archive's parent directory,
                    // such as "..".
                    if (!isInsideDirectory(fileParent, currentDirectory)) {
                        return null;
                    }

                    if (!currentDirectory.exists()) {
                        currentDirectory.mkdir();
                    }
                }

                // Only the last path segment is kept, so nested folders are flattened into the
                // root directory and entries with the same name overwrite each other. Directory
                // entries end in "/", give an empty name and are skipped.
                String fn = name.substring(name.lastIndexOf("/") + 1);

                if (!"".equals(fn.trim())) {
                    File file = new File(currentDirectory, fn);
                    OutputStream outputStream = null;

                    try {
                        outputStream = new FileOutputStream(file);
                        byte[] b = new byte[1024];
                        int c = 0;

                        // Copies the data of the current entry only. read signals the end of the
                        // entry.
                        while ((c = zis.read(b)) > 0) {
                            outputStream.write(b, 0, c);
                        }
                    } catch (Exception e) { /* ignore */
                    } finally {
                        outputStream.close();
                    }
                }
            }

            if (checkSignature) {
                // raw2signature.txt is used in preference to signature.txt when both exist.
                File signatureFile = new File(currentDirectory, "raw2signature.txt");

                if (!signatureFile.exists()) {
                    signatureFile = new File(currentDirectory, "signature.txt");
                }

                boolean isValidSignature = false;

                if (signatureFile.exists()) {
                    // The signature is recomputed from the extracted files and compared with the
                    // first line of the stored signature file.
                    String signature = computeSignature(currentDirectory);
                    String newSignature = ProjectExporter.readFirstLine(signatureFile);

                    if (signature.equals(newSignature)) {
                        isValidSignature = true;
                    }
                }

                // A missing or mismatching signature deletes the extracted directory and returns
                // null.
                if (!isValidSignature) {
                    if (rootDirectory != null) {
                        ProjectExporter.deleteRecursively(currentDirectory);
                    }
                    rootDirectory = null;
                    return rootDirectory;
                }
            }
        } catch (Exception e) {
            // On any exception the result is null, and files already extracted stay on disk.
            return null;
        } finally {
            try {
                inputStream.close();
                zis.close();
            } catch (Exception e) { /* ignore */
            }
        }

        return rootDirectory;
    }

    /**
     * Zips files or directories.
     * @param outputFileName Target Archive Filename
     * @param files List(Object) of java.io.File.
     * @param computeSignature true to compute the signature file for directory.
     * It is created in the target directory as well as in the ZIP.
     */
    public static void zipFiles(File outputFileName, List files, boolean computeSignature)
    throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(outputFileName);
        ZipOutputStream zos = new ZipOutputStream(fileOutputStream);
        zos.setLevel(Deflater.DEFAULT_COMPRESSION);

        // Wenn Ordner exportiert wird, muss ein dem Inhalt entsprechender
        // Signatur Eintrag hinzugefügt werden
        if (files != null && files.size() == 1) {
            File file = (File) files.get(0);

            if (file.isDirectory() && computeSignature) {
                String signature = computeSignature(file);
                ProjectExporter.writeTextFile(signature, new File(file, "signature.txt"));
            }
        }

        // Hinzufügen der Dateien zur Zip-Datei
        for (Iterator it = files.iterator(); it.hasNext();) {
            File file = (File) it.next();

            if (file.isDirectory()) {
                addDirectory(zos, "", file);
            } else {
                addFile(zos, "", file);
            }
        }

        zos.flush();
        zos.close();
    }

    /**
     * Computes the signature string for the files of the given directory.
     * Signature files themselves are not included.
     * @param soundconfigDir Directory whose files are checked.
     * @return a verification signature that can be checked while loading.
     */
    private static String computeSignature(File soundconfigDir) {
        long numRead = 0;
        String[] files = soundconfigDir.list();

        // Entries are listed one level deep. The sums are added together, so the listing order
        // does not change the result.
        for (int i = 0; i < files.length; i++) {
            File file = new File(soundconfigDir, files[i]);
            String filename = files[i];

            // .txt files add a full byte sum and all other files a partial one. Both signature
            // files are left out, so writing a signature does not change the value.
            if (filename.endsWith(".txt")) {
                if (!filename.equals("signature.txt")
                     && !filename.equals("raw2signature.txt")) {
                    numRead += ProjectExporter.byteSum(file);
                }
            } else {
                numRead += ProjectExporter.partialByteSum(file);
            }
        }

        // Example: a total of 1234 gives "SIG:1234:" followed by the salted hash of "SIG:1234".
        final String signature = "SIG:" + numRead;

        String hash = SampleUtils.saltedHash(signature);

        return signature + ':' + hash;
    }

    /**
     * Checks, whether a directory lies within a base directory.
     * @param base Base directory, null for the current directory.
     * @param child Directory to check.
     * @return <b>true</b>, if child is located below base.
     * @throws IOException im Fehlerfall.
     */
    private static boolean isInsideDirectory(File base, File child) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        File baseDir = (base == null ? new File("") : base).getCanonicalFile();
        File target = child.getCanonicalFile();
        String basePath = baseDir.getPath();

        // The trailing separator stops "/data/ab" from counting as inside "/data/a". It also means
        // base itself does not count as inside base.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }

        return target.getPath().startsWith(basePath);
    }

    /**
     * Liefert die Verknüpfung von nach aktueller Location und Directory Name.
     * @param location Verzeichnis innerhalb Archiv
     * @param directoryName Name des Unterverzeichnisses
     * @return location + "/" + directoryName
     */
    private static String joinPath(String location, String directoryName) {
        String destination = directoryName;

        // A null or blank location gives the name alone, so top-level entries have no leading
        // slash.
        if (location != null && location.trim().length() != 0) {
            destination = location + '/' + directoryName;
        }

        return destination;
    }

    /**
     * Fügt die Dateien eines Verzeichnisses einem ZIP-Archiv bei.
     * @param zos ZipOutputStream
     * @param location Position im Zip-Archiv
     * @param directory Name des Verzeichnisses, dessen Dateien angehängt werden.
     * @throws IOException im Fehlerfall.
     */
    private static void addDirectory(
                                       ZipOutputStream zos,
                                       String location,
                                       File directory) throws IOException {
        File fileToZip = directory;
        // Unreadable directories are skipped without an error, and empty directories produce no
        // entries.
        if (!fileToZip.canRead()) {
            return;
        }
        File[] children = fileToZip.listFiles();

        // Each directory level adds its name to the path. Example: "pack/sub/file.raw".
        String location2 = joinPath(location, fileToZip.getName());

        for (int i = 0; i < children.length; i++) {
            File file = (File) children[i];

            // Verzeichnis
            if (file.isDirectory()) {
                addDirectory(zos, location2, file);
            } else {
                // Datei hinzufügen
                addFile(zos, location2, file);
            }
        }
    }

    /**
     * Adds a file to an Zip Archive.
     * @param zos ZipOutputStream
     * @param location Zip Location
     * @param file File to Zip.
     * @throws IOException im Fehlerfall.
     */
    private static void addFile(
                                  ZipOutputStream zos,
                                  String location,
                                  File file) throws IOException {
        if (!file.canRead()) {
            return;
        }
        String location2 = joinPath(location, file.getName());
        // Entry names always use "/", whatever the platform separator is.
        ZipEntry zipEntry = new ZipEntry(location2);
        zos.putNextEntry(zipEntry);
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[4092];
        int byteCount = 0;

        while ((byteCount = fis.read(buffer)) != -1) {
            zos.write(buffer, 0, byteCount);
        }

        fis.close();
        zos.closeEntry();
    }
    /**
     * Checks, whether a File is a valid ZIP file.
     * @param file File does not have to exist. If it does not exist,
     * the method returns false.
     * @return <b>true</b>, if it is a ZIP file, otherwise <b>false</b>
     */
    private static boolean isValidZip(File file) {
        boolean result = false;
        ZipFile zipFile = null;
        try {
            // Opening the file as a ZipFile reads its central directory. Any failure there means
            // the file is treated as not a zip.
            zipFile = new ZipFile(file);
            result = true;
        } catch (ZipException zx) {
            // kein Zip
        } catch (IOException iox) {
            //kein Zip
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException iox) {
                // nothing
            }
        }
        return result;
    }
}
