/*
 * Parcelable record describing an application. It holds strings, a byte array, flags and optional
 * nested parcelable objects. Each key gets a process-wide integer id from a static, synchronized
 * registry. Enabled keys draw ids from a range starting at Integer.MIN_VALUE and all others from
 * 1, and compareTo orders by that id. writeToParcel and the parcel constructor use one fixed field
 * order, with a 0/1 int before each optional object to mark whether it is present.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Application implements Parcelable, Comparable<Application> {
    private static final String LOG_TAG = "[MirrorLinkServer]" + Application.class.getSimpleName();

    public static Creator<Application> CREATOR = new Creator<Application>() {

        @Override
        public Application createFromParcel(Parcel source) {
            return new Application(source);
        }

        @Override
        public Application[] newArray(int size) {
            return new Application[size];
        }
    };

    /**
     * Maps each key to its id and is shared by all instances in the process. The same key always
     * gets back the id it first received.
     */
    private static Map<String, Integer> idMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Next id for keys registered as not enabled, counting up from 1.
     */
    private static int nextId = 1;
    /**
     * Next id for enabled keys, counting up from Integer.MIN_VALUE. Enabled applications therefore
     * have negative ids and sort before disabled ones.
     */
    private static int nextEnabledId = Integer.MIN_VALUE;

    /**
     * Packs msb shifted left 16 bits with lsb. For example, combine(1, 2) = 0x10002 = 65538. A
     * negative lsb sign-extends and sets every upper bit.
     */
    public static long combine(int msb, int lsb) {
        return ((long) msb << 16) | lsb;
    }

    public int compare(Application app) {
        // Three-way comparison instead of subtracting ids. Subtraction would overflow between the
        // negative enabled range and the positive one, for example MIN_VALUE minus 1.
        return this.id < app.getId() ? -1 : this.id > app.getId() ? 1 : 0;
    }

    /**
     * Synchronized so the check and the insert happen as one step. Two threads registering the
     * same new key then cannot get different ids. For a key already present, the enabled flag is
     * ignored.
     */
    private static synchronized int registerId(String key, boolean enabled) {
        int id = 0;
        if (idMap.containsKey(key)) {
            id = idMap.get(key);
            Log.i(LOG_TAG, key + String.format(" is assigned id of %08X", idMap.get(key)));
        } else {
            // Takes the next counter value from the chosen range and skips any id already held by
            // some key in the map.
            while (true) {
                id = enabled ? nextEnabledId++ : nextId++;
                if (idMap.containsValue(id) == false)
                    break;
            }

            Log.i(LOG_TAG, String.format("%08X is assigned to ", id) + key);
            idMap.put(key, id);
        }

        return id;
    }

    /**
     * Stays 0 until a key is set, either through setKey or through a parcel that carries one.
     */
    private int id = 0;
    private String name = null;
    private String packageName = null;
    private String key = null;
    private String title = null;
    private String description = null;
    private String iconUrl = null;
    private String author = null;
    private String versionName = "0";
    private String url = null;
    private String location = null;
    private byte[] data = null;
    private int flags = 0;
    private int enabled = 0;

    private Version version = null;
    private SessionInfo details = null;
    private ProtocolInfo settings = null;
    private TimestampedStatus config = null;
    private ChannelConfig info = null;
    private ContentGroup callback = null;
    private SoftReference<ArrayList<IconInfo>> itemsRef = null;
    /**
     * Strong reference to the same list held by itemsRef. While this object is alive, the soft
     * reference cannot be cleared, so itemsRef.get() stays non-null.
     */
    private ArrayList<IconInfo> items;

    private MetaInfo meta = null;

    /**
     * Constructor.
     */
    public Application() {
        itemsRef = new SoftReference<ArrayList<IconInfo>>(items = new ArrayList<IconInfo>());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one method must
     * be matched in the other, or every later field is read at the wrong position.
     */
    private Application(Parcel source) {
        Log.d(LOG_TAG, "*****Unmarshalling Application*******");
        this.key = source.readString();
        this.id = source.readInt();
        this.name = source.readString();
        this.packageName = source.readString();
        this.title = source.readString();
        this.description = source.readString();
        this.iconUrl = source.readString();
        this.author = source.readString();
        this.versionName = source.readString();
        this.url = source.readString();
        this.location = source.readString();
        int byteLength = source.readInt();
        // A length of 0 covers both null and empty data, so an empty array comes back as null.
        if (byteLength != 0) {
            this.data = new byte[byteLength];
            // The explicit length read above precedes writeByteArray's own length-prefixed data.
            // readByteArray checks that the array it is given matches that length.
            source.readByteArray(this.data);
        }
        this.flags = source.readInt();
        this.enabled = source.readInt();
        // Check for null values of objects and unmarshall them accordingly
        int flag = source.readInt();

        // 1 means writeToParcel wrote the object. Any other value leaves the field null. Each
        // following nested object uses the same flag scheme.
        if (flag == 1) {
            this.version = Version.CREATOR.createFromParcel(source);
        }

        flag = source.readInt();
        if (flag == 1) {
            this.details = SessionInfo.CREATOR.createFromParcel(source);
        }
        flag = source.readInt();
        if (flag == 1) {
            this.settings = ProtocolInfo.CREATOR.createFromParcel(source);
        }
        flag = source.readInt();
        if (flag == 1) {
            this.config = TimestampedStatus.CREATOR.createFromParcel(source);
        }
        flag = source.readInt();
        if (flag == 1) {
            this.info = ChannelConfig.CREATOR.createFromParcel(source);
        }
        flag = source.readInt();
        if (flag == 1) {
            this.callback = ContentGroup.CREATOR.createFromParcel(source);
        }
        itemsRef = new SoftReference<ArrayList<IconInfo>>(items = new ArrayList<IconInfo>());
        // Fills the new list with IconInfo entries written by writeTypedList.
        source.readTypedList(itemsRef.get(), IconInfo.CREATOR);

        flag = source.readInt();
        if (flag == 1) {
            this.meta = MetaInfo.CREATOR.createFromParcel(source);
        }
        // The id read from the parcel is replaced by this process's registry id for the key,
        // always taken from the disabled range for a new key. Without a key it is kept.
        if (key != null)
            id = registerId(key, false);
    }

    /**
     * Ignores its argument. Nothing is stored.
     */
    public void setReserved(int reserved) {
    }

    /**
     * Set callback.
     *
     * @param callback
     *            callback.
     */
    public void setCallback(ContentGroup callback) {
        this.callback = callback;
    }

    /**
     * Add item.
     *
     * @param item
     *            icon item.
     */
    public void addItem(IconInfo item) {
        // Null items are dropped without notice.
        if (item != null && itemsRef != null && itemsRef.get() != null) {
            itemsRef.get().add(item);
        }
    }

    /**
     * Set config.
     *
     * @param config
     *            config.
     */
    public void setConfig(TimestampedStatus config) {
        this.config = config;
    }

    /**
     * Set details.
     *
     * @param details
     *            details.
     */
    public void setDetails(SessionInfo details) {
        this.details = details;
    }

    /**
     * @param info
     *            info.
     */
    public void setInfo(ChannelConfig info) {
        this.info = info;
    }

    /**
     * Set settings.
     *
     * @param settings
     *            settings.
     */
    public void setSettings(ProtocolInfo settings) {
        this.settings = settings;
    }

    /**
     * Set meta information.
     *
     * @param meta
     *            meta.
     */
    public void setMeta(MetaInfo meta) {
        this.meta = meta;

    }

    /**
     * Set version.
     *
     * @param version
     *            version.
     */
    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * @param name
     *            name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set enabled.
     *
     * @param enabled
     *            enable or not.
     */
    public void setEnabled(boolean enabled) {
        // Stored as an int so it can be written with writeInt.
        this.enabled = enabled ? 1 : 0;
    }

    /**
     * Set data.
     *
     * @param data
     *            data.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Set flags.
     *
     * @param flags
     *            flags.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Set packagename.
     *
     * @param packagename
     *            packagename.
     */
    public void setPackageName(String packagename) {
        this.packageName = packagename;
    }

    /**
     * Set key.
     *
     * @param key
     *            key.
     */
    public void setKey(String key) {
        this.key = key;
        // The id range depends on the enabled state at the moment of this call. For example,
        // setEnabled(true) then setKey("a") on a new key gives a negative id, and the reverse
        // order gives a positive one. Later calls for the same key keep the first id.
        id = registerId(key, isEnabled());
    }

    @Override
    public int compareTo(Application another) {
        return compare(another);
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getKey() {
        return key;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Recreates the list if the reference is null, so callers always get a list to add to.
     */
    public ArrayList<IconInfo> getItems() {
        if (itemsRef == null) {
            itemsRef = new SoftReference<ArrayList<IconInfo>>(items = new ArrayList<IconInfo>());
        }
        return itemsRef.get();
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }

    public String getLocation() {
        return location;
    }

    /**
     * @return details
     */
    public SessionInfo getDetails() {
        return details;
    }

    /**
     * @return settings
     */
    public ProtocolInfo getSettings() {
        return settings;
    }

    /**
     * @return config
     */
    public TimestampedStatus getConfig() {
        return config;
    }

    /**
     * return channel config.
     *
     * @return channel config.
     */
    public ChannelConfig getInfo() {
        return info;
    }

    /**
     * @return callback.
     */
    public ContentGroup getCallback() {
        return callback;
    }

    /**
     * @return data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return version.
     */
    public Version getVersion() {
        return version;
    }

    /**
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * @return meta
     */
    public MetaInfo getMeta() {
        return meta;
    }

    /**
     * @return true if enabled.
     */
    public boolean isEnabled() {
        return enabled != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.packageName);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.iconUrl);
        dest.writeString(this.author);
        dest.writeString(this.versionName);
        dest.writeString(this.url);
        dest.writeString(this.location);
        // Writes the length only when there are bytes. Null and empty both become 0, matching the
        // reader's check.
        if (this.data != null && this.data.length != 0) {
            dest.writeInt(this.data.length);
            dest.writeByteArray(this.data);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(this.flags);
        dest.writeInt(this.enabled);
        // CHECK IF THE MEMBERS ARE NULL OR NOT - IF NULL, DO NOT CREATE THEN
        // AT THE OTHER END

        if (version != null) {
            dest.writeInt(1);
            this.version.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (this.details != null) {
            dest.writeInt(1);
            this.details.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (this.settings != null) {
            dest.writeInt(1);
            this.settings.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (this.config != null) {
            dest.writeInt(1);
            this.config.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (this.info != null) {
            dest.writeInt(1);
            this.info.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (this.callback != null) {
            dest.writeInt(1);
            this.callback.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (itemsRef == null) {
            itemsRef = new SoftReference<ArrayList<IconInfo>>(items = new ArrayList<IconInfo>());
        }
        // Written between the callback and meta fields, matching where the constructor reads the
        // typed list.
        dest.writeTypedList(itemsRef.get());
        if (this.meta != null) {
            dest.writeInt(1);
            this.meta.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

    }
}
