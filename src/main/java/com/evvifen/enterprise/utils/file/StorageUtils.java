/*
 * Finds the device's storage locations and reports their space. listStorageVolumes reads the
 * volume list from StorageManager through reflection and records each volume's path, removable
 * flag, state and StatFs sizes in a StorageBean. The results are cached in the static storageList.
 * findStorage picks the internal and external entries from that list, and the getters cache them
 * in internalStorage and externalStorage. init fills all three caches at once; otherwise each
 * getter loads the list lazily from the application instance on first use. ExternalStoragePaths
 * separately gathers writable directories from the primary external storage and from the output of
 * the mount command.
 */
package com.evvifen.enterprise.utils.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
    public static List<String> paths;

    public static final class ExternalStoragePaths {

        ExternalStoragePaths() {}

        /**
         * 获取可写的存储目录路径
         *
         * @return  可写目录的路径列表
         */
        public static List<String> listWritableDirs() {
            List<String> pathList = new ArrayList<>();
            String extDCardPath;
            String extSdCardPath;

            //获取内部存储状态
            String state = Environment.getExternalStorageState();


            // 输出内部存储:/storage/emulated/0
            extDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            //判断SD卡是否可用
            if (state.equals(Environment.MEDIA_MOUNTED) && new File(extDCardPath).exists() && new File(extDCardPath).isDirectory()
                    && new File(extDCardPath).canWrite()) {
                pathList.add(extDCardPath);
            }

            // Runs the mount command and keeps each line that mentions fat, fuse or storage and
            // contains none of the excluded words. The second space-separated field of a kept line
            // is taken as the mount point, so "/dev/fuse /storage/ABCD-1234 fuse rw" yields
            // "/storage/ABCD-1234".
            try {
                Process mount = Runtime.getRuntime().exec("mount");

                BufferedReader readerMount = new BufferedReader(new InputStreamReader(
                        mount.getInputStream()));

                String line;

                while ((line = readerMount.readLine()) != null) {

                    if ((line.contains("fat") ||
                            line.contains("fuse") || line.contains("storage"))
                            && !line.contains("secure") && !line.contains("asec") && !line.contains("firmware")
                            && !line.contains("shell") && !line.contains("obb") && !line.contains("legacy")
                            && !line.contains("data")) {

                        String[] parts = line.split(" ");


                        if (1 < parts.length) {

                            extSdCardPath = parts[1];

                            if (extSdCardPath.contains("/") && !extSdCardPath.contains("data") && !extSdCardPath.contains("Data")) {

                                File sdCardpath = new File(extSdCardPath);

                                // The candidate must be an existing, writable directory, and it
                                // must differ from the primary path so that the primary storage is
                                // not listed a second time when it also appears in the mount
                                // output.
                                if (sdCardpath.exists() && sdCardpath.isDirectory() && sdCardpath.canWrite() && !extSdCardPath.equals(extDCardPath)) {

                                    pathList.add(extSdCardPath);

                                }

                            }

                        }

                    }

                }

            } catch (IOException e) {
                // If reading the mount output fails, the list still holds the primary path when
                // that path passed the earlier check.
                e.printStackTrace();
            }
            return pathList;
        }


    }

    /**
     * Stays null when listStorageVolumes fails, so each lazy getter tries to load it again on its
     * next call.
     */
    private static ArrayList<StorageBean> storageList;
    /**
     * Once set, these entries are not refreshed, so their total sizes reflect the moment of
     * listing, while available sizes are re-read through getAvailableBytes.
     */
    private static StorageBean internalStorage;
    private static StorageBean externalStorage;

    //获取手机内部总存储空间
    public static long getInternalTotalSize() throws Exception {
        // Returns the total recorded when the volumes were listed; any exception is caught here,
        // so the result is 0 rather than a thrown error.
        long totalSize = 0;
        try {
            if (internalStorage == null) {
                internalStorage = findStorage(false);
            }
            totalSize = internalStorage.getTotalSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalSize;
    }


    //获取手机内部可用空间大小
    public static long getInternalAvailableSize() {
        long availableSize = 0;
        try {
            if (internalStorage == null) {
                internalStorage = findStorage(false);
            }
            // Available space is read fresh from StatFs instead of the stored value, so it tracks
            // current usage.
            availableSize = getAvailableBytes(internalStorage.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSize;
    }


    //获取手机外部总存储空间
    public static long getExternalTotalSize() {
        if (externalStorage == null) {
            externalStorage = findStorage(true);
        }
        // Returns 0 when no removable volume qualifies as external.
        return externalStorage == null ? 0L : externalStorage.getTotalSize();
    }


    //获取手机外部可用空间大小
    public static long getExternalAvailableSize() {
        long availableSize = 0;
        try {
            if (externalStorage == null) {
                externalStorage = findStorage(true);
            }
            // When no external volume exists, calling getPath on null throws; that exception is
            // caught and 0 is returned.
            availableSize = getAvailableBytes(externalStorage.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSize;
    }

    //创建目录
    public static void makeDirs(String targetPath) {
        // mkdirs also creates missing parent directories; a failure is only logged, so callers
        // must check the directory themselves.
        File file;
        try {
            file = new File(targetPath);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Logger.info("mkdir failed");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns only the app-specific relative segment "/Android/data/<package>/", meant to be
     * appended to a storage root; if the application instance cannot be reached, a fixed package
     * name is used instead.
     */
    public static String getAppExternalDataPath() {
        String extPath;
        try {
            extPath = "/Android/data/" + CtoApplication.getInstance().getPackageName() + "/";
        } catch (Exception e) {
            e.printStackTrace();
            extPath = "/Android/data/com.evvifen.enterprise/";
        }
        return extPath;
    }

    public static void init(Context context) {
        // The list is built first so that the findStorage calls below use it rather than loading
        // their own from the application instance.
        storageList = listStorageVolumes(context);

        externalStorage = findStorage(true);
        internalStorage = findStorage(false);

    }

    public static ArrayList<StorageBean> listStorageVolumes(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // The volume list and StorageVolume accessors are looked up by name, and any lookup or
            // invocation failure ends in the null return at the bottom.
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");


            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getState = null;
            // getState is looked up only above KITKAT; when it is absent, the state is derived
            // below from Environment or EnvironmentCompat instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                try {
                    getState = storageVolumeClazz.getMethod("getState");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

            Object result = getVolumeList.invoke(sm);
            final int length = Array.getLength(result);
            ArrayList<StorageBean> items = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                final Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);

                String state;
                if (getState != null) {
                    state = (String) getState.invoke(storageVolumeElement);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        state = Environment.getStorageState(new File(path));
                    } else {
                        if (removable) {
                            state = android.support.v4.os.EnvironmentCompat.getStorageState(new File(path));
                        } else {
                            // On old API levels without a state query, non-removable volumes are
                            // assumed to be mounted.
                            state = Environment.MEDIA_MOUNTED;
                        }
                    }
                }
                // Total / available size stay 0 while state is not mounted.
                long totalSize = 0;
                long availableSize = 0;
                // Sizes are measured only for mounted or unknown volumes; all other states keep 0
                // for both sizes.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    totalSize = getTotalBytes(path);
                    availableSize = getAvailableBytes(path);
                } else if (Environment.MEDIA_UNKNOWN.equals(state)) {
                    // For an unknown state the sizes are measured anyway, and a nonzero total
                    // promotes the volume to mounted, so getExternalState then reports it.
                    totalSize = getTotalBytes(path);
                    availableSize = getAvailableBytes(path);
                    if (totalSize != 0) {
                        state = Environment.MEDIA_MOUNTED;
                    }
                }
                StorageBean item = new StorageBean();
                item.setAvailableSize(availableSize);
                item.setTotalSize(totalSize);
                item.setMounted(state);
                item.setPath(path);
                item.setRemovable(removable);
                items.add(item);
            }
            return items;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned on any failure, which leaves storageList null for the lazy getters.
        return null;
    }

    /**
     * 判断内部存储的手机路径
     *
     * @return
     */
    public static String getInternalPath() {
        // The volume list is loaded first because findStorage iterates it.
        if (storageList == null) {
            loadStorageList();
        }
        if (internalStorage == null) {
            internalStorage = findStorage(false);
        }
        return (internalStorage == null ? null : internalStorage.getPath());
    }

    private static void loadStorageList() {
        try {
            storageList = StorageUtils.listStorageVolumes(CtoApplication.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获得外部存储路径
    public static String getExternalPath() {
        if (storageList == null) {
            loadStorageList();
        }
        if (externalStorage == null) {
            externalStorage = findStorage(true);
        }
        return (externalStorage == null ? null : externalStorage.getPath());
    }


    //获得外部存储器状态
    public static String getExternalState() {
        if (storageList == null) {
            loadStorageList();
        }
        if (externalStorage == null) {
            externalStorage = findStorage(true);
        }
        if (externalStorage != null) {
            final String mounted = externalStorage.getMounted();
            // Returns the stored state only when it equals mounted, ignoring case, and null
            // otherwise; isExternalMounted relies on this null.
            return Environment.MEDIA_MOUNTED.equalsIgnoreCase(mounted) ? mounted : null;
        } else {
            return null;
        }
    }


    public static boolean isExternalMounted() {
        return getExternalState() != null;
    }

    /**
     * The first match in list order wins: internal is the first non-removable entry, and external
     * is the first removable entry whose path lacks "usb". For example, a removable
     * "/storage/usbotg" is passed over in favour of a later removable "/storage/ABCD-1234".
     */
    public static StorageBean findStorage(boolean removable) {
        if (storageList == null) {
            loadStorageList();
        }
        for (StorageBean si : storageList) {
            if (removable) {
                if (si.getRemovable() && !si.getPath().contains("usb"))
                    return si;
            } else if (!si.getRemovable()) {
                return si;
            }
        }
        return null;
    }


    /**
     * 获得对应目录的全部存储空间
     *
     * @param path 路径，比如SD卡
     * @return 多少字节
     */

    public static long getTotalBytes(String path) {
        long totalBytes = 0;
        long bytesInSector = 0;
        long totalSectors = 0;
        try {
            StatFs statFs = new StatFs(path);
            // The long getters exist from JELLY_BEAN_MR2; older levels use the int getters, whose
            // values are widened to long before multiplying.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesInSector = statFs.getBlockSizeLong();
                totalSectors = statFs.getBlockCountLong();
            } else {
                bytesInSector = statFs.getBlockSize();
                totalSectors = statFs.getBlockCount();
            }
            // Total equals block count times block size, so 1,000,000 blocks of 4096 bytes give
            // 4,096,000,000 bytes; an invalid path ends in the catch and yields 0.
            totalBytes = totalSectors * bytesInSector;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalBytes;

    }

    /**
     * 获得对应目录的可用存储空间
     *
     * @param path 路径，比如SD卡
     * @return 多少字节
     */

    public static long getAvailableBytes(String path) {
        long availableBytes = 0;
        long bytesInSector = 0;
        long totalSectors = 0;
        try {
            StatFs statFs = new StatFs(path);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesInSector = statFs.getBlockSizeLong();
                totalSectors = statFs.getAvailableBlocksLong();
            } else {
                bytesInSector = statFs.getBlockSize();
                totalSectors = statFs.getAvailableBlocks();
            }
            // Counts only the blocks available to applications, so the result can be smaller than
            // the free space reported for root.
            availableBytes = totalSectors * bytesInSector;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableBytes;
    }


}
