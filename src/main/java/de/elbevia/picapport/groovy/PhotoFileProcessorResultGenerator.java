package de.elbevia.picapport.groovy;

import com.drew.metadata.Tag;

import de.elbevia.picapport.selectionprocessors.ProcessorPluginMetadataDetailsGenerator;
import de.elbevia.picapport.selectionprocessors.RequestStatus;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Collects named result sections and hands them to the details generator on commit. Outside the
 * GUI context every added section is dropped.
 */
public class PhotoFileProcessorResultGenerator {
    private final ProcessorPluginMetadataDetailsGenerator mdg;
    private boolean hasPendingData = false;
    /**
     * Insertion order is kept, so sections reach the generator in the order they were added.
     * Reusing a groupName replaces the value but keeps its first position.
     */
    private Map groupMap=new LinkedHashMap();
    private boolean runInGuiContext=true;

    public PhotoFileProcessorResultGenerator(ProcessorPluginMetadataDetailsGenerator mdg) {
        super();
        this.mdg=mdg;
    }

    /**
     * There is no way back to GUI mode. Sections added before this call stay pending and are still
     * passed on by the next commit.
     */
    protected void setRunInServerMode() {
        runInGuiContext=false;
    }

    private boolean isRunningInGuiContext() {
        return runInGuiContext;
    }


    /**
     * The text is turned into a String right away, so a null text throws NullPointerException. The
     * other overloads store the object itself, so later changes to it show up at commit.
     */
    public PhotoFileProcessorResultGenerator addGroupData(final String groupName, Object text) {
        if (isRunningInGuiContext()) {
            hasPendingData = true;
            groupMap.put(groupName, text.toString());
        }
        return this;
    }

    /**
     * Add a Map containing the data of a new section
     *
     * "groupName" is the name of the new section<br>
     *
     * @param groupName name of the new section
     * @param text any map
     *
     * @return PhotoFileProcessorResultGenerator - this PhotoFileProcessorResultGenerator to cumulate more data
     */
    public PhotoFileProcessorResultGenerator addGroupData(final String groupName, Map text) {
        if (isRunningInGuiContext()) {
            hasPendingData = true;
            groupMap.put(groupName, text);
        }
        return this;
    }

    /**
     * Add a List containing the data of a new section
     *
     * "groupName" is the name of the new section<br>
     *
     * @param groupName name of the new section
     * @param text any List of String
     *
     * @return PhotoFileProcessorResultGenerator - this PhotoFileProcessorResultGenerator to cumulate more data
     */
    public PhotoFileProcessorResultGenerator addGroupData(final String groupName, List text) {
        if (isRunningInGuiContext()) {
            hasPendingData = true;
            groupMap.put(groupName, text);
        }
        return this;
    }

    /**
     * Add Metadata from metadata-extractor
     *
     * "groupName" is the name of the new section<br>
     *
     * @param groupName name of the new section
     * @param text any Collection of Tag
     *
     * @return PhotoFileProcessorResultGenerator - this PhotoFileProcessorResultGenerator to cumulate more data
     */
    public PhotoFileProcessorResultGenerator addGroupData(final String groupName, Collection<Tag> text) {
        if (isRunningInGuiContext()) {
            hasPendingData = true;
            groupMap.put(groupName, text);
        }
        return this;
    }

    /**
     * Add JSON data
     *
     * "groupName" is the name of the new section<br>
     *
     * @param groupName name of the new section
     * @param text json data to add
     *
     * @return PhotoFileProcessorResultGenerator - this PhotoFileProcessorResultGenerator to cumulate more data
     */
    public PhotoFileProcessorResultGenerator addGroupData(final String groupName, JSONObject text) {
        if (isRunningInGuiContext()) {
            hasPendingData = true;
            groupMap.put(groupName, text);
        }
        return this;
    }

    /**
     * Add Exception as a new section
     *
     * "groupName" is the name of the new section<br>
     *
     * @param groupName name of the new section
     * @param text exception to add
     *
     * @return PhotoFileProcessorResultGenerator - this PhotoFileProcessorResultGenerator to cumulate more data
     */
    public PhotoFileProcessorResultGenerator addGroupData(final String groupName, Throwable text) {
        if (isRunningInGuiContext()) {
            hasPendingData = true;
            groupMap.put(groupName, text);
        }
        return this;
    }

    /**
     * Commits the pending sections with the given status, using -1 as second argument.
     *
     * @param statusValue uses one of RequestStatus.xxx for status icon
     *
     * @return PhotoFileProcessorResultGenerator - this PhotoFileProcessorResultGenerator to cumulate more data
     */
    public PhotoFileProcessorResultGenerator commit(RequestStatus statusValue) {
        // -1 is passed as groupData.
        return commit(statusValue, -1);
    }


    /**
     * Passes the pending sections to the details generator and clears them.
     * Does nothing if no data was added since the last commit.
     *
     * @param statusValue uses one of RequestStatus.xxx for status icon
     * @param groupData int value passed on to the details generator
     *
     * @return PhotoFileProcessorResultGenerator - this PhotoFileProcessorResultGenerator to cumulate more data
     */
    public PhotoFileProcessorResultGenerator commit(RequestStatus statusValue, int groupData) {
        if (hasPendingData) {
            // The flag is cleared before the hand-over. If addGroupsFromMap throws, the sections
            // stay in groupMap, but a further commit ignores them until new data is added.
            hasPendingData=false;
            mdg.addGroupsFromMap(statusValue, groupData, groupMap, true);
            // The same map is reused after this, so anything the generator kept a reference to is
            // emptied here.
            groupMap.clear();
        }
        return this;
    }
}
