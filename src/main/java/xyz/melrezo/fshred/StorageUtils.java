/*
 * Lists the storage locations the app can offer. It checks the primary external storage through
 * Environment first, then reads the kernel mount table line by line. A shared set of seen mount
 * points keeps each path to one entry. Cards are numbered from 1 in the order found, and other
 * mounts are added only when all is true.
 */
package xyz.melrezo.fshred;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StorageUtils {
    public static class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;
        /**
         * 1 and up for a card, 0 for a non-removable primary, -1 for other mounts, which
         * getDisplayName shows as the bare path.
         */
        public final int number;

        public StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }

        public String getDisplayName() {
            if (number < 0)
                return path;

            // A card numbered 2 at /mnt/x reads "SD card 2 (/mnt/x)"; a non-removable primary
            // reads "Internal storage (path)".
            return (removable ? "SD card " + number : "Internal storage") + " (" + path + ")";
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }

    /**
     * The storages this device has mounted: the primary external storage, then the cards in the
     * system's mount table, numbered; with all, every other mounted filesystem too.
     */
    public static List<StorageInfo> getStorageList(boolean all) {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        // add returns false for a path already seen, which is how repeated mounts and the
        // primary's own mount are skipped below.
        Set<String> paths = new HashSet<String>();
        int cards = 0;

        String primary = Environment.getExternalStorageDirectory().getPath();
        String state = Environment.getExternalStorageState();
        boolean primaryReadonly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

        if (Environment.MEDIA_MOUNTED.equals(state) || primaryReadonly) {
            boolean removable = Environment.isExternalStorageRemovable();
            paths.add(primary);
            // A removable primary becomes card 1, so mount-table cards continue from 2.
            list.add(new StorageInfo(primary, primaryReadonly, removable, removable ? ++cards : 0));
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;

            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 4 || !paths.add(fields[1]))
                    continue;

                // Options are comma separated, so "ro,nosuid" gives read-only while "rw" does not.
                boolean readonly = Arrays.asList(fields[3].split(",")).contains("ro");
                boolean card = fields[0].startsWith("/dev/block/vold/")
                        || (fields[1].startsWith("/storage/") && !primary.startsWith(fields[1]));

                if (card)
                    list.add(new StorageInfo(fields[1], readonly, true, ++cards));
                else if (all)
                    list.add(new StorageInfo(fields[1], readonly, false, -1));
            }

            reader.close();
        } catch (IOException e) {
            // An unreadable mount table is only logged; whatever was gathered, possibly just the
            // primary, is still returned.
            e.printStackTrace();
        }

        return list;
    }
}
