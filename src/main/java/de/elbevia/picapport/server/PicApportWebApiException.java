/*
 * Checked exception that carries a numeric status together with its message.
 */
package de.elbevia.picapport.server;

public class PicApportWebApiException extends Exception
{
    public int status;

    public PicApportWebApiException( int status, String message )
    {
        super( message );
        this.status = status;
    }

}
