/*
 * Represents one display client that several screen servers can feed, and tells the polling client
 * what to show next. Servers register under their id and receive the client's screen size.
 * pollForUpdate compares the client's last seen screen and mouse timestamps with the servers'
 * current ones: a newer screen from any server makes that server current and signals action 2 with
 * its name, a pending screen or mouse update from the current server signals 2 or 3, and an empty
 * server map clears the display once with action 1. Registration, removal and polling are
 * synchronized on the instance.
 */
package de.elbevia.picapport.server;

import java.util.HashMap;
import java.util.Map;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * 
 * PicApportScreenClient manages the PicApportScreenServer instances and is polled to check whether an update
 * for the client screen is pending.
 * 
 */
public final class PicApportScreenClient extends PicApportScreenService {

    private final boolean isPublic;
    private final int screenCX;
    private final int screenCY;
    /**
     * Keyed by each server's getPaSid; adding a server with an existing id replaces the old entry.
     */
    private final Map<Long, PicApportScreenServer> serverMap = new HashMap<Long, PicApportScreenServer>();
    /**
     * The server whose screen the client shows now; it is chosen only in pollForUpdate and reset
     * there once the map is empty.
     */
    private volatile PicApportScreenServer currentScreenServer = null;
    /**
     * Copies of the timestamps last delivered to the client; they are compared with the servers'
     * timestamps to detect updates.
     */
    private volatile PicApportScreenServer.UpdateTimestamp lastScreenUpdate = new PicApportScreenServer.UpdateTimestamp();
    private volatile PicApportScreenServer.UpdateTimestamp lastMouseUpdate = new PicApportScreenServer.UpdateTimestamp();

    public PicApportScreenClient( long sid, String name, String info, String technical, boolean isPublic, int screenCX, int screenCY ) {
        super( sid, name, info, technical );
        this.isPublic = isPublic;
        this.screenCX = screenCX;
        this.screenCY = screenCY;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public synchronized void addServer( PicApportScreenServer pServer ) {
        this.serverMap.put( pServer.getPaSid(), pServer );
        // Pushes this client's screen size to the server so it can limit what it produces.
        pServer.updateMaxScreenDimensions( this.screenCX, this.screenCY );
        if ( GenLog.isTracelevel( 4 ) ) {
            GenLog.dumpDebugMessage( "PicApportScreenManager.addServer server:[" + pServer + "] client:[" + this + "]" );
        }
    }

    public synchronized void removeServer( long pPaSid ) {
        PicApportScreenServer server = this.serverMap.remove( pPaSid );
        if ( null != server ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpDebugMessage( "PicApportScreenManager.removeScreenConnection server:[" + server + "] client:[" + this + "]" );
            }
        }
    }

    public synchronized void clear() {
        this.serverMap.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " connected with " + this.serverMap.keySet().toString();
    }

    // action codes: 0 = none, 1 = clear, 2 = screen change, 3 = mouse event
    private boolean setAction( int pAction, JSONObject pResult ) {
        pResult.put( "action", pAction );
        // Writes the action code into the result and returns whether the client has anything to
        // do, i.e. false only for 0.
        return (pAction != 0);
    }

    /*
     * returns true, when update information is required. Will contain a valid action and optionally a screen event
     */
    protected synchronized boolean pollForUpdate( long timestamp, JSONObject result ) {
        int actionCode = 0;
        // With no servers, a client still showing a screen gets one clear (action 1); later polls
        // return 0 until a server is added.
        if ( this.serverMap.isEmpty() ) {
            if ( null != currentScreenServer ) {
                this.currentScreenServer = null;
                this.lastScreenUpdate.clear();
                this.lastMouseUpdate.clear();
                return setAction( 1, result );
            } else {
                return setAction( 0, result );
            }
        }

        // If several servers have newer screens, the last one in map iteration order becomes
        // current.
        for ( PicApportScreenServer server : this.serverMap.values() ) {
            if ( this.lastScreenUpdate.isNewer( server.getScreenUpdate() ) ) {
                actionCode = 2;
                this.currentScreenServer = server;
                this.lastScreenUpdate.copyFrom( this.currentScreenServer.getScreenUpdate() );
                // A new screen resets mouse tracking, so only mouse events recorded after this
                // screen are delivered.
                this.lastMouseUpdate.clear();
            }
        }

        if ( actionCode != 0 ) {
            // The server name is sent only when the current server was chosen in this poll.
            result.put( "name", this.currentScreenServer.getName() );
            return setAction( actionCode, result );

        } else if ( this.lastScreenUpdate.isUpdatePending( this.currentScreenServer.getScreenUpdate() ) ) {
            actionCode = 2;
            this.lastScreenUpdate.copyFrom( this.currentScreenServer.getScreenUpdate() );
            this.lastMouseUpdate.clear();
            return setAction( actionCode, result );

        } else if ( this.lastMouseUpdate.isUpdatePending( this.currentScreenServer.getMouseUpdate() ) ) {
            this.lastMouseUpdate.copyFrom( this.currentScreenServer.getMouseUpdate() );
            // The mouse event is copied into the result together with action 3.
            result.put( "event", lastMouseUpdate.getEvent() );
            actionCode = 3;
        }
        return setAction( actionCode, result );
    }


    public PicApportScreenServer getCurrentServer() {
        return currentScreenServer;
    }

    public int getServerCount() {
        return this.serverMap.size();
    }
}
