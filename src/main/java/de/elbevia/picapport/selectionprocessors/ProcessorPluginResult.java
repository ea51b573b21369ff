package de.elbevia.picapport.selectionprocessors;

/**
 * A result object of a processor plugin.
 *
 */
public class ProcessorPluginResult
{

    /**
     * The result type.
     */
    public enum ReturnType {
        /**
         * NOTHING is the default type of a result built with the empty constructor.
         */
        NOTHING, TEXT, HTML
    }

    /** The return type. */
    ReturnType returnType = ReturnType.NOTHING;

    /** A title. */
    String title = "";

    /** The content. */
    String content = "";

    /**
     * Construct an empty result.
     */
    public ProcessorPluginResult()
    {
    }

    /**
     * Construct a result with the given type, title and content.
     */
    public ProcessorPluginResult(ReturnType returnType, String title, String content)
    {
        this.returnType = returnType;
        this.title = title;
        this.content = content;
    }

    /**
     * Gets the return type
     * 
     * @return The return type
     */
    public ReturnType getReturnType()
    {
        return returnType;
    }

    /**
     * Gets the title
     * 
     * @return The title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Gets the content
     * 
     * @return The content
     */
    public String getContent()
    {
        return content;
    }
}
