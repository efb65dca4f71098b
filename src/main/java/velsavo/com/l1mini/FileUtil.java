/*
 * Provides file helpers for hex and MD5 strings, recursive deletion, zipping a file or folder, and
 * listing or deleting files. zipFolder drives addToZip, which recurses into subfolders and builds
 * entry names from the relative path; md5 uses toHex for its output.
 */
package velsavo.com.l1mini;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    /**
     * Each byte becomes two lowercase hex digits, padded with a leading 0, so 0x0A gives "0a" and
     * 0xFF gives "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            // 不足两位时补0
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }



    /**
     * Deletes every file beneath the path; directories are walked but not deleted themselves, so
     * the folder tree remains.
     */
    public static void deleteRecursively(String fileOrDirectory) {
        File f=new File(fileOrDirectory);
        if(f.isDirectory()){
            File[] files=f.listFiles();
            for(int i=0;i<files.length;i++){
                deleteRecursively(files[i].getAbsolutePath());
            }
        }else if(f.exists()){
            f.delete();
        }

    }

    /**
     * A single file becomes one root entry, while a folder's children are added without the
     * folder's own name, e.g. src/a.txt and src/sub/b.txt become "a.txt" and "sub/b.txt".
     * IOExceptions are printed and thrown on, and the zip stream is closed in every case.
     */
    public static void zipFolder(String srcFolder, String destZipFile) throws IOException {
        File dstF=new File(destZipFile);

        ZipOutputStream zip = null;

        try {
            File srcFile= new File(srcFolder);

            zip=new ZipOutputStream(new FileOutputStream(dstF));
            if(srcFile.isFile()){
                addToZip(zip,srcFile,"");
            }else{
                File[] files=srcFile.listFiles();

                for(int i=0;i<files.length;i++){
                    addToZip(zip,files[i],"");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (zip != null)
                    zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a file in 4096-byte chunks into one entry named parentPath plus the file name; a
     * folder adds no entry of its own, so an empty folder leaves nothing in the archive.
     */
    private static void addToZip(ZipOutputStream zip, File file, String parentPath) throws IOException {
        FileInputStream in = null;
        try {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    addToZip(zip, f, parentPath + file.getName() + "/");
                }
            } else {
                byte buffer[] = new byte[4096];
                int bytes_read;
                in = new FileInputStream(file);

                ZipEntry entry = new ZipEntry(parentPath + file.getName());
                zip.putNextEntry(entry);
                while ((bytes_read = in.read(buffer)) != -1)
                    zip.write(buffer, 0, bytes_read);
                zip.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of data and returns 32 lowercase hex characters, or an empty string
     * when the digest can't be computed.
     */
    public static String md5(String data) {
        byte[] hash;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            hash = messageDigest.digest(data.getBytes("utf-8"));

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return toHex(hash);
    }

    /**
     * Looks only at the direct children of dirPath and returns the plain files whose names contain
     * keyword; a missing path or a non-directory gives an empty list.
     */
    public static ArrayList<File> listFilesContaining(String dirPath, String keyword) {
        ArrayList<File> resultList = new ArrayList<>();
        File dir = new File(dirPath);

        // 检查目录是否存在
        if (!dir.exists() || !dir.isDirectory()) {
            return resultList;
        }

        // 获取目录下所有文件
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // 只处理普通文件（排除子目录），且文件名包含关键词
                if (file.isFile() && file.getName().contains(keyword)) {
                    resultList.add(file);
                }
            }
        }
        return resultList;
    }




    /**
     * Returns true when the file was deleted or did not exist, and false when deletion fails or
     * throws.
     */
    public static boolean deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                return file.delete();
            }
            // 文件本来就不存在，视为删除成功
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
