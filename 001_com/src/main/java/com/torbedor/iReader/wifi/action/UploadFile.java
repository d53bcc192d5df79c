/*
 * Receives uploaded book files. handle has the request parser stream each file into a uniquely
 * named .tmp file in the book directory, checks the declared Content-length against free storage,
 * and uses onProgress to track whether the transfer finished. processFiles then works on a
 * background thread. A finished upload is renamed to its real extension, or, for a .zyepubzip
 * archive, unzipped into the zyepub folder; either way it is announced by a broadcast on the main
 * thread. An unfinished upload's temp file is deleted instead. The response code and message come
 * from fields set during header handling.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.iReader.wifi.http.UploadCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import app.core.ApiResult;
import app.core.CaseInsensitiveMultiMap;
import app.core.HttpConnection;
import app.core.UploadFileInfo;

/**
 * 上传文件
 */
public class UploadFile extends AbsAction {
    private static final String TAG = "UploadFile";
    public static final String TEMP_SUFFIX = ".tmp";
    /**
     * Code reported when the declared body length exceeds the usable space on the storage that
     * SDCARD.getStorageDir names.
     */
    public static int noSpaceCode = 100;
    public static String noSpaceMessage = "接收设备内存不足，导致传书失败";

    /**
     * Set by onHeaders and returned by handle. When no header map arrives or parsing fails, they
     * keep the values from an earlier request, which start as 0 and null.
     */
    private int resultCode;
    private String resultMessage;

    /**
     * Read by processFiles to decide whether to keep or delete the received files.
     */
    private boolean uploading;
    
    @Override
    public ApiResult handle(String httpConnection, HttpConnection httpCon) throws Exception {
        List<UploadFileInfo> filesList = httpCon.getRequestParser().readFiles(new UploadCallback() {
            
            @Override
            public OutputStream openOutputStream(UploadFileInfo fileInfo) throws Exception {
                // Directories get no stream; null is returned for them.
                if (!fileInfo.isDirectory()) {
                	// Any client path is stripped and the extension keeps its dot: "novel.txt"
                	// gives nameNoExt "novel" and extension ".txt", and a name without a dot gets
                	// an empty extension.
                	String name = fileInfo.getName().substring(fileInfo.getName().lastIndexOf(File.separator) + 1);
                    int dot = name.lastIndexOf(".");
                    String nameNoExt = dot < 0 ? name : name.substring(0, dot);
                    fileInfo.extension = dot < 0 ? "" : name.substring(dot);
                    
                    File file = new File(PATH.getBookDir());
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    // Tries name, then name(1), name(2) and so on until neither the final file nor
                    // its .tmp twin exists; e.g. with book.txt present, the upload goes to
                    // book(1).tmp.
                    for (int i = 0;; i++) {
                        String pathname = "";
                        if (i == 0) {
                            pathname = file.getAbsolutePath() + File.separator + name;
                        } else {
                            pathname = file.getAbsolutePath() + File.separator + nameNoExt + "(" + i + ")" + fileInfo.extension;
                        }

                        // The temp name replaces the extension with .tmp, so the check also skips
                        // names whose unfinished upload still has a temp file.
                        if (new File(pathname).exists() || new File(pathname.substring(0, pathname.length() - fileInfo.extension.length()) + TEMP_SUFFIX).exists()) {
                            continue;
                        }
                        
                        // fileInfo.file keeps the temp path; processFiles later renames it using
                        // fileInfo.extension.
                        fileInfo.file = new File(pathname.substring(0, pathname.length() - fileInfo.extension.length()) + TEMP_SUFFIX);
                        return new FileOutputStream(fileInfo.file);
                    }
                }

                return null;
            }

			@Override
			public boolean onHeaders(CaseInsensitiveMultiMap map) {
				if (map != null) {
					String contenlLength = map.get("Content-length");
					long lenght = 0;
					try {
						// Long.parseLong throws on a missing or non-numeric header; the exception
						// is logged and false is returned, leaving resultCode and resultMessage
						// unchanged.
						lenght = Long.parseLong(contenlLength);
						
						File sdcard = new File(SDCARD.getStorageDir());
						// Returns true only when the body would not fit in usable space; otherwise
						// the success pair is recorded and false returned.
						if (lenght > sdcard.getUsableSpace()) {
							resultCode = noSpaceCode;
							resultMessage = noSpaceMessage;
							return true;
						} else {
							resultCode = UploadFile.this.successCode;
							resultMessage = UploadFile.this.successMessage;
							return false;
						}
						
					} catch (Exception e) {
						LOG.e(e);
					} 
				}
				return false;
			}

			@Override
			public void onProgress(long rate, long total, int status) {
				// Overwritten on every report, so only the last report decides whether the upload
				// counts as complete.
				uploading = rate == total;
			}
        });

        // The device string is InetAddress.toString(), i.e. host name, slash and literal address.
        // processFiles starts a thread and returns at once, so the response does not wait for
        // renaming or unzipping.
        processFiles(filesList, httpCon.getUnderlySocket().getInetAddress().toString());
        
        ApiResult result = new ApiResult();
        result.code = resultCode;
        result.message = resultMessage;
        return result;
    }
    
    private void processFiles(final List<UploadFileInfo> files, final String device) {
        if(files == null || files.isEmpty()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
            	// The elapsed time logged for each file is measured from thread start, so it
            	// accumulates across files.
            	long ctime = SystemClock.uptimeMillis();
                for(UploadFileInfo fileInfo : files) {
                    File file = fileInfo.file;
                    if (uploading == true) {
                        String clientFileName = "";
                        if (!fileInfo.isDirectory() && fileInfo.extension.equals(".zyepubzip")) {
                            // The archive is unpacked into the zyepub folder under the book
                            // directory, and its folder is named after the archive's base name:
                            // "story.zyepubzip" gives zyepub/story.
                            String dir = PATH.getBookDir() + File.separator + "zyepub";
                            String baseName = fileInfo.getName().substring(fileInfo.getName().lastIndexOf(File.separator) + 1);
                            String name = baseName.substring(0, baseName.lastIndexOf("."));

                            File unzipDir = new File(dir + File.separator + name);
                            // An existing folder of that name is removed first, but only when its
                            // canonical parent is the zyepub folder; e.g. a name of ".." resolves
                            // to the book directory, so nothing is deleted.
                            if (unzipDir.exists() && isDirectChild(unzipDir, new File(dir))) {
                            	FILE.deleteDirectory(unzipDir);
                            }
                            Zip.unZipFile(fileInfo.file, dir);

                            // The uploaded archive's temp file is deleted after extraction.
                            if(fileInfo.file != null) {
                                fileInfo.file.delete();
                            }

                            // 查找到zyepub文件
                            File[] epubFiles = unzipDir.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.getAbsolutePath().endsWith(".zyepub");
                                }
                            });

                            // The first .zyepub found becomes the reported file; listFiles returns
                            // entries in no guaranteed order.
                            if (epubFiles != null && epubFiles.length > 0) {
                                file = epubFiles[0];
                                
                                clientFileName = file.getName();
                            }

                        } else if (file.getAbsolutePath().endsWith(TEMP_SUFFIX)) {
                            // A plain upload's .tmp file is renamed in the book directory to the
                            // FILE.getNameNoPostfix result plus the extension recorded in
                            // openOutputStream.
                            String oldName = file.getAbsolutePath();
                            String newName = PATH.getBookDir() + File.separator + 
                            				 FILE.getNameNoPostfix(fileInfo.file.getAbsolutePath()) + fileInfo.extension;
                            
                            FILE.rename(oldName, newName);
                            
                            file = new File(newName);
                            
                            clientFileName = fileInfo.getName();
                        }
                        
                        // The broadcast carries the final path and that file's name without
                        // extension; clientFileName is the uploaded name or, for archives, the
                        // extracted file's name.
                        if (file != null) {
                           String fileName = FILE.getNameNoPostfix(file.getAbsolutePath());
                    	   notifyFileReceived(device, clientFileName, file.getAbsolutePath(), fileName);
                        }
                    } else {
                    	// An upload whose last progress had rate below total is discarded here
                    	// instead of being announced.
                    	FILE.delete(file.getAbsolutePath());
                    }
                    LOG.I(TAG, "processsFile " + (SystemClock.uptimeMillis() - ctime));
                } 
            }
        }.start();
        
    }
    
    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first; an
     * IOException counts as not a child.
     */
    private static boolean isDirectChild(File child, File parent) {
        try {
            File canonicalChild = child.getCanonicalFile();
            return parent.getCanonicalFile().equals(canonicalChild.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the main looper: logs a click event for the Wi-Fi transfer page, then broadcasts
     * ACTION_WIFI_RECEIVE_FILE with the sender, path, name and client name.
     */
    private void notifyFileReceived(final String deviceName, final String clientFileName, final String filePath, final String fileName) {
    	handler.post(new Runnable() {
    		
			@Override
			public void run() {
				EventMapData data = new EventMapData();
				data.page_type = "transfer_wifi";
				data.page_name = "wifi传书";
				data.cli_res_type = "send_success";
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("source", "1");
				data.ext = map;
				Util.clickEvent(data);
				
				Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
				intent.putExtra("device", deviceName);
				intent.putExtra("file", filePath);
				intent.putExtra("fileName", fileName);
				intent.putExtra("clientFileName", clientFileName);
				ActionManager.sendBroadcast(intent);
			}
		});
    }
}
