/*
 * Defines the metadata-extractor directory for Ducky segment data, naming tags 1 to 3 and
 * attaching a default TagDescriptor so that stored values can be described.
 */
package app.ducky;

import com.drew.metadata.Directory;
import com.drew.metadata.TagDescriptor;

import java.util.HashMap;

/**
 * Metadata for an image containing Ducky marker segments.
 */
public class DuckyDirectory extends Directory
{

    /**
     * Keys are the marker numbers that DuckyReader stores as tag ids; markers outside 1 to 3 have
     * no name here.
     */
    protected static final HashMap<Integer, String> TAG_NAMES = new HashMap<>();

    static {
        TAG_NAMES.put(1, "Quality");
        TAG_NAMES.put(2, "Comment");
        TAG_NAMES.put(3, "Copyright");
    }

    public DuckyDirectory()
    {
        this.setDescriptor(new TagDescriptor<>(this));
    }

    @Override
    public String getName()
    {
        return "Ducky";
    }

    @Override
    protected HashMap<Integer, String> getTagNameMap()
    {
        return TAG_NAMES;
    }
}
