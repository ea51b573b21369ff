/*
 * Holds one saved photo search: its id, name, description, query text, sort, view and view time,
 * and whether it is global or tied to one user or group. Instances are read from and written to
 * XML through one shared GenSaxObjectFactory, whose descriptor maps XML attributes and a pa:select
 * element onto getters and setters. The owner type set by setUserId or setGroupId decides the
 * folder for the query's XML and JPG files, its CSS class and its display text. toJSON combines
 * the fields with that text for clients, and compareTo orders queries by name.
 */
package de.elbevia.picapport;

import de.elbevia.base.CcPrimkeyGenerator;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;
import net.brarara.util.GenSaxDescriptor;
import net.brarara.util.GenSaxEnabled;
import net.brarara.util.GenSaxObjectFactory;
import net.brarara.util.StringUtil;
import net.brarara.util.XMLUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class PicApportQuery implements GenSaxEnabled, Comparable<PicApportQuery>
{
    /**
     * Localized texts for getDisplayContext; getBundle throws when the class loads if the bundle
     * cannot be found.
     */
    private static final transient ResourceBundle res = ResourceBundle.getBundle(
            "de.elbevia.picapport.Res");

    /**
     * Owner kinds stored in type; the switches below treat any value other than user or group as
     * global.
     */
    public static final int TYPE_GLOBAL_QUERY=0;
    public static final int TYPE_USER_QUERY=1;
    public static final int TYPE_GROUP_QUERY=2;

    /**
     * Shared by every instance and created lazily by getGenSaxObjectFactory.
     */
    private static GenSaxObjectFactory genSaxObjectFactory;


    private String id;
    private String name;
    private String description;
    private String query;
    private String sort;
    private String view;
    private int viewtime;

    /**
     * A query starts global with no owner; setUserId and setGroupId always change type and
     * userOrGroupId together.
     */
    private int type=TYPE_GLOBAL_QUERY;

    private String userOrGroupId=null;

    public PicApportQuery()
    {
    }

    /**
     * Creates a new query with a fresh id, the generated long key in lowercase hex, so 255 gives
     * ff.
     */
    public PicApportQuery(String query, String name, String description, 
                          String sort, String view, int viewtime)
    {
        this(Long.toHexString(CcPrimkeyGenerator.generateLongPrimkey()),name,description,sort,view,Integer.toString(viewtime));
        // The delegated constructor sets query to an empty string, so setQuery must run after it.
        setQuery(query);
    }

    public PicApportQuery(String id, String name, String description, 
                          String sort, String view, String viewtimeString)
    {
        super();
        // id, name, description and view are required; a null viewtimeString fails at the trim
        // below.
        if(id==null)throw new NullPointerException("id");
        if(name==null)throw new NullPointerException("name");
        if(description==null)throw new NullPointerException("description");
        if(view==null)throw new NullPointerException("view");
        // A missing sort falls back to datetimeascending, so setSort below does not throw.
        if(sort==null)sort="datetimeascending";
        if(view==null)sort="slideshow";
        int i = StringUtil.string2int(viewtimeString.trim());
        // Any parsed view time below 1, such as 0 or -3, becomes 7.
        if(i<1)i=7;

        this.id = id.trim();
        setName(name);
        setDescription(description);
        this.query = "";
        setSort(sort);
        setView(view);
        setViewtime(i);
    }


    /**
     * Loads a query from XML: the factory parses the file and the first parsed object is copied
     * into this one. Type and owner id are not part of the copy, so the result is global until
     * setUserId or setGroupId is called.
     */
    public PicApportQuery(File f) throws SecurityException, NoSuchMethodException, SAXException, IOException
    {
        copyFrom((PicApportQuery)getGenSaxObjectFactory().parse(f).get(0));
    }

    private void copyFrom(PicApportQuery a)
    {
        this.id=a.id;
        this.name=a.name;
        this.description=a.description;
        this.query=a.query;
        this.sort=a.sort;
        this.view=a.view;
        this.viewtime=a.viewtime;
    }

    public String getDefaultFileName()
    {
        // Gives the same name as the global query file from getQueryFile, so id ff gives ff.xml.
        return getId()+".xml";
    }

    public void writeToFile() throws UnsupportedEncodingException, IllegalArgumentException,
                                     FileNotFoundException, SecurityException, IllegalAccessException, 
                                     InvocationTargetException, NoSuchMethodException
    {
        // The XML is written before the icon check, so if writing throws, no icon is created.
        writeToFile(PicApportQueryManager.getInstance().getQueryFile(this));
        // avoid missing thumbnail
        PicApportQueryManager.getInstance().createQueryIconIfRequired(this);
    }

    public void writeToFile(File f) throws UnsupportedEncodingException, IllegalArgumentException,
                                           FileNotFoundException, SecurityException, IllegalAccessException, 
                                           InvocationTargetException, NoSuchMethodException
    {
        // Creates missing parent folders, such as user/<owner id> for a user query; a File without
        // a parent path throws here.
        f.getParentFile().mkdirs();
        // The root element picapport-query declares the xmlns:pa namespace used by the pa:query
        // and pa:select names in the descriptor.
        getGenSaxObjectFactory().toXml(f, null,this, "picapport-query", new XMLUtil.Attribut[]{new XMLUtil.Attribut("xmlns:pa", "http://www.picapport.de/2012/Query/V1")}, true);
    }

    private synchronized GenSaxObjectFactory getGenSaxObjectFactory() throws SecurityException, NoSuchMethodException
    {
        // The factory is built from the first instance that asks and is reused for all later reads
        // and writes.
        if(genSaxObjectFactory==null)
        {
            genSaxObjectFactory=new GenSaxObjectFactory(this);
        }
        return(genSaxObjectFactory);
    }

    @Override
    public synchronized GenSaxDescriptor getGenSaxDescriptor() throws SecurityException, NoSuchMethodException
    {
        // Attribute names and getter names pair up by position, so both arrays must keep the same
        // order and length; viewtime is written in its string form.
        GenSaxDescriptor pd = new GenSaxDescriptor("pa:query", this.getClass(),
                new String[]{"id","name", "description", "sort", "view", "viewtime"},
                new String[]{"getId","getName", "getDescription", "getSort", "getView", "getViewtimeString"});
        // The query text is stored as the content of a pa:select child element rather than as an
        // attribute.
        pd.addElement("pa:select", "setQuery", "getQuery");
        return(pd);
    }

    /**
     * Get the value of name
     *
     * @return the value of name
     */
    public String getName()
    {
        return name;
    }


    /**
     * Set the value of name
     *
     * @param name new value of name
     */
    public void setName(String name)
    {
        // Like the other string setters, rejects null and stores the trimmed text, so stored
        // values never carry outer spaces.
        if(name==null)throw new NullPointerException("name");
        this.name = name.trim();
    }

    /**
     * Get the value of description
     *
     * @return the value of description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Set the value of description
     *
     * @param description new value of description
     */
    public void setDescription(String description)
    {
        if(description==null)throw new NullPointerException("description");
        this.description = description.trim();
    }

    /**
     * Get the value of query
     *
     * @return the value of query
     */
    public String getQuery()
    {
        return query;
    }

    public String getQueryWithSort()
    {
        // Appends the sort as a sort: term, so query tag:x with sort datetimeascending gives tag:x
        // sort:datetimeascending; with a null sort the query text comes back unchanged.
        return(query+(sort != null?" sort:"+sort:""));
    }

    /**
     * Set the value of query
     *
     * @param query new value of query
     */
    public void setQuery(String query)
    {
        if(query==null)throw new NullPointerException("query");
        this.query = query.trim();
    }

    /**
     * Get the value of sort
     *
     * @return the value of sort
     */
    public String getSort()
    {
        return sort;
    }

    /**
     * Set the value of sort
     *
     * @param sort new value of sort
     */
    public void setSort(String sort)
    {
        if(sort==null)throw new NullPointerException("sort");
        this.sort = sort.trim();
    }

    /**
     * Get the value of view
     *
     * @return the value of view
     */
    public String getView()
    {
        return view;
    }

    /**
     * Set the value of view
     *
     * @param view new value of view
     */
    public void setView(String view)
    {
        if(view==null)throw new NullPointerException("view");
        this.view = view.trim();
    }
    
    /**
     * Get the value of viewtime
     *
     * @return the value of viewtime
     */
    public int getViewtime()
    {
        return viewtime;
    }

    public String getViewtimeString()
    {
        return Integer.toString(viewtime);
    }


    /**
     * Set the value of viewtime
     *
     * @param viewtime new value of viewtime
     */
    public void setViewtime(int viewtime)
    {
        // No range check here; only the six-argument constructor turns values below 1 into 7.
        this.viewtime = viewtime;
    }

    

    public String getId()
    {
        return id;
    }
        

    public void setUserId(String uid)
    {
        userOrGroupId=uid;
        // A null id resets the query to global; user and group share one field, so whichever of
        // setUserId and setGroupId runs last wins.
        type=(uid!=null?TYPE_USER_QUERY:TYPE_GLOBAL_QUERY);
    }

    public void setGroupId(String gid)
    {
        userOrGroupId=gid;
        type=(gid!=null?TYPE_GROUP_QUERY:TYPE_GLOBAL_QUERY);
    }

    public int getType()
    {
        return type;
    }


    /**
     * CSS class for additional display
     */
    public String getDisplayClass()
    {
        // Unknown type values fall through to the global class.
        switch(getType())
        {
            case PicApportQuery.TYPE_USER_QUERY:
                return "pa-disp-query-user";
                
            case PicApportQuery.TYPE_GROUP_QUERY:
                return "pa-disp-query-group";
                
            case PicApportQuery.TYPE_GLOBAL_QUERY:
            default:
                return "pa-disp-query-global";
        }
    }
    
    public String getUserOrGroupId()
    {
        return(userOrGroupId);
    }
    
    /**
     * A short full translated human-readable text that describes if the search is one global
     * or available only to just one user or group.
     * @return text (maybe empty, never null)
     */
    public String getDisplayContext(boolean forUserEvenIfGlobal)
    {
        try
        {
            switch(getType())
            {
                case PicApportQuery.TYPE_USER_QUERY:
                    // For a user query, true gives the OnlyForMe text and false gives OnlyForUser
                    // followed by the owner's name from the user manager.
                    return(forUserEvenIfGlobal?res.getString("OnlyForMe"):res.getString("OnlyForUser")+UserManager.getInstance().getCcum().getNameFromId(userOrGroupId));

                case PicApportQuery.TYPE_GROUP_QUERY:
                    // Group names come from the same name lookup as user names.
                    return(res.getString("OnlyForGroup")+UserManager.getInstance().getCcum().getNameFromId(userOrGroupId));

                case PicApportQuery.TYPE_GLOBAL_QUERY:
                default:
                    return("");
            } 
        }
        catch(Exception ex)
        {
            // we mask any error here
            if(GenLog.isTracelevel(4))
            {
                // A full stack trace is logged when trace level 4 is active; otherwise a one-line
                // error with the method name.
                GenLog.dumpException(ex);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportQuery.getDisplayContext", ex);
            }
            // Errors such as a missing resource key or a failed name lookup end here and give the
            // same empty text as a global query.
            return("");
        }
    }
    
    
    public File getThumbFile(File rootDir)
    {
        // User queries live under user/<owner id>, group queries under roles/<owner id>, global
        // ones directly in rootDir; rootDir /data, user u1 and id ff give /data/user/u1/ff.jpg.
        switch(getType())
        {
            case PicApportQuery.TYPE_USER_QUERY:
                return(new File(rootDir.getAbsolutePath()+File.separator+"user"+File.separator+
                getUserOrGroupId()+File.separator+getId()+".jpg"));
                
            case PicApportQuery.TYPE_GROUP_QUERY:
                return(new File(rootDir.getAbsolutePath()+File.separator+"roles"+File.separator+
                getUserOrGroupId()+File.separator+getId()+".jpg"));
                
            case PicApportQuery.TYPE_GLOBAL_QUERY:
            default:
                return(new File(rootDir.getAbsolutePath()+File.separator+
                            getId()+".jpg"));
        }
    }

    public File getQueryFile(File rootDir)
    {
        // Uses the same layout as getThumbFile but with .xml, so group query ff of group g2 under
        // /data lands in /data/roles/g2/ff.xml.
        switch(getType())
        {
            case PicApportQuery.TYPE_USER_QUERY:
                return(new File(rootDir.getAbsolutePath()+File.separator+"user"+File.separator+
                getUserOrGroupId()+File.separator+getId()+".xml"));
                
            case PicApportQuery.TYPE_GROUP_QUERY:
                return(new File(rootDir.getAbsolutePath()+File.separator+"roles"+File.separator+
                getUserOrGroupId()+File.separator+getId()+".xml"));
                
            case PicApportQuery.TYPE_GLOBAL_QUERY:
            default:
                return(new File(rootDir.getAbsolutePath()+File.separator+
                getId()+".xml"));
        }
    }
    
    
    public JSONObject toJSONwithoutContext() throws JSONException
    {
        // Carries a fixed status OK plus every stored field; viewtime is sent both as a number and
        // as text, and type as its integer code.
        return(new JSONObject()
                .put("status","OK")
                .put("id",getId())
                .put("name", getName())
                .put("description", getDescription())
                .put("sort", getSort())
                .put("view", getView())
                .put("viewtime", getViewtime())
                .put("viewtimestring", getViewtimeString())
                .put("query", getQuery())
                .put("displayClass",getDisplayClass())
                .put("type", getType()));          
    }
    
    public JSONObject toJSON(boolean displayContextFormySelf) throws JSONException
    {
        JSONObject o=toJSONwithoutContext();
        // The display context is added last; failures in it give an empty string instead of
        // breaking the JSON.
        o.put("displayContext",getDisplayContext(displayContextFormySelf));
        return(o);
    }

    @Override
    public int compareTo(PicApportQuery o)
    {
        // Orders by name with String.compareTo, which is case-sensitive, so Zoo sorts before
        // apple; a query whose name was never set throws here.
        return getName().compareTo(o.getName());
    }
}
