package de.elbevia.picapport.directoryservices;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.brarara.util.GenLog;

/**
 * mapping files from external to internal directory structure
 */
public class CcFileMapper implements ICcFileMapper {


    /**
     * path	root directory in ccFileMapper to use for mapping
     */
    private String targetPath;

    public CcFileMapper() {
    }

    /**
     * init the object. normalize the targetPath directory
     * and create the directory if it does not exist
     *
     * @param theTargetPath must not be null. if not exists it will be created
     * @throws IOException something went wrong
     */
    @Override
    public void init(File theTargetPath)  throws IOException {
        if (theTargetPath==null) {
            throw new NullPointerException("targetPath is null");
        }
        // if exists, must be a directory
        if (theTargetPath.exists() && !theTargetPath.isDirectory()) {
            throw new IllegalArgumentException("targetPath must be directory. t=" + theTargetPath);
        }

        // Creating before normalizing ensures targetPath names an existing directory that
        // deleteDirIfEmpty compares against as its stop point.
        Files.createDirectories(theTargetPath.toPath());
        this.targetPath = getNormalizedPath(theTargetPath);
    }


    @Override
    public File mapFile(File theFile)  throws IOException {

        // The returned time is not used.
        System.currentTimeMillis();

        if (theFile==null) {
            throw new NullPointerException("file is null");
        }

        // if exists, must not be a directory
        if (theFile.isDirectory()) {
            throw new IllegalArgumentException("file is a directory. f=" + theFile);
        }


        // get (suffixA, suffixB) for (originFile and targetPath)
        File targetFile=getMappedFile(theFile);

        // make sure, the target exists --> create path
        File targetDir=targetFile.getParentFile();
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                throw new IOException("could not create path for file "+targetDir);
            }
        }

        // A missing source is not an error; the mapped location is still returned and its parent
        // directory has been created.
        if (theFile.exists()) {
            // An existing file at the target is overwritten.
            Files.move(theFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        return targetFile;
    }


    @Override
    public String remove(File theFile){

        if (theFile==null) {
            throw new NullPointerException("file is null");
        }

        // if exists, must not be a directory
        if (theFile.isDirectory()) {
            throw new IllegalArgumentException("file is a directory. f=" + theFile);
        }


        String error=null; // get (suffixA, suffixB) for (originFile and targetPath)
        File targetFile=getMappedFile(theFile);

        if (theFile.exists()) {
            try {
                Files.delete(theFile.toPath());
            } catch (IOException e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("CcFileMapper.remove origin",e);
                }
                error=e.toString();
            }
        }
        if (targetFile.exists()) {
            try {
                if (Files.deleteIfExists(targetFile.toPath())) {
                    // after deletion remove empty directory structurs
                    deleteDirIfEmpty(targetFile.getParentFile());
                }
            } catch (IOException e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("CcFileMapper.remove mapped",e);
                }
                error=e.toString();
            }
        }

        return error;
    }

    /**
     * fill list of files or directories in given path
     * @param pView
     * @param pFileList
     * @throws IOException
     */
    public static final void listFiles(Path pView, List<Path> pFileList) throws IOException {

        // Directories are walked depth first and every entry is inserted at the front, so entries
        // found later come first and nested content precedes its parent directory.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(pView)) {
            for (Path p : ds) {
                if (Files.isDirectory(p)) {
                    listFiles(p, pFileList);
                }
                // add directories in front of the files
                pFileList.add(0,p);
            }
        }
    }


    /**
     * @param theOriginFile
     * @return mapped file within targetPath
     */
    private File getMappedFile(File theOriginFile) {
        // Throws NullPointerException when the path has none of the forms createSuffix recognizes,
        // because it then returns null.
        return new File(createTargetPath(createSuffix(getNormalizedPath(theOriginFile))));
    }



    /**
     * create path within targetPath of type <prefix>/<filepath>
     * @param theSuffixes [0]: prefix and [1]: Filepath
     * @return fullpath
     */
    private String createTargetPath(String[] theSuffixes) {

        if (theSuffixes==null) throw new NullPointerException("theSuffixes is null");
        if (theSuffixes.length!=2) throw new IllegalArgumentException("theSuffixes length is "+theSuffixes.length);

        return targetPath+File.separator+theSuffixes[0]+File.separator+theSuffixes[1];
    }

    public static String getNormalizedPath(File f) {
        if (f==null) {
            throw new NullPointerException("file is null");
        }
        return f.toPath().normalize().toString();
    }
    /**
     * create pair of two suffixes for targetPathRoot und filepath.
     * @param theFilePath
     * @return
     */
    private static String[] createSuffix(String theFilePath){

        String[] result=null;

        // get drive letter and filepath
        int idx1=theFilePath.indexOf(':');
        if (idx1>=0 && !theFilePath.startsWith("/")) {
            // Forward slashes are tried first, then backslashes, after the drive colon.
            int idx2 = theFilePath.indexOf("/",idx1+1);
            if (idx2<0) {
                idx2 = theFilePath.indexOf("\\",idx1+1);
            }
            if (idx2>=0) {
                result = new String[2];
                result[0]=theFilePath.substring(0, idx1);
                result[1]=theFilePath.substring(idx2+1);
            }
        } else {
            // unc path or root path
            idx1=theFilePath.indexOf("//");
            if (idx1>=0) {
                // unc path
                int idx2 = theFilePath.indexOf('/',2);
                result = new String[2];
                result[0]="0";
                result[1]=theFilePath.substring(idx2+1);

            } else {
                idx1=theFilePath.indexOf("\\\\");
                if (idx1>=0) {
                    // unc path with wrong slashes
                    int idx2 = theFilePath.indexOf('\\',2);
                    result = new String[2];
                    result[0]="0";
                    result[1]=theFilePath.substring(idx2+1);

                } else {
                    // root path
                    idx1 = theFilePath.startsWith(File.separator)?0:-1;
                    if (idx1>=0) {
                        result = new String[2];
                        result[0] = "1";
                        result[1] = theFilePath.substring(1);
                    }
                }
            }
        }

        return result;
    }

    /**
     * delete empty path from bottom to root. stop at targetPath. Do not delete targetPath
     * @param theRootDir
     * @return
     */
    private boolean deleteDirIfEmpty(File theRootDir){


        try {
            if (theRootDir==null) {
                // nothing to do
                return false;
            } else if (!theRootDir.isDirectory()) {
                // nothing to do
                return false;
            }

            Path p=theRootDir.toPath();

            if (getNormalizedPath(theRootDir).equals(this.targetPath)) {
                // reach root directory. stop
                return false;

            } else if (theRootDir.list().length==0) {
                if (Files.deleteIfExists(p)) {
                    // delete successful --> go up
                    return deleteDirIfEmpty(theRootDir.getParentFile());
                } else {
                    return false;
                }
            } else {
                // not empty --> stop
                return false;
            }
        } catch (Exception e) {
            // Errors only end the walk; they are logged only at trace level 4.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpExceptionError("CcFileMapper.deleteDirIfEmpty", e);
            }
            return false;
        }

    }

}
