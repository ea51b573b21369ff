package net.brarara.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Zeitspannenklasse.
 * Nimmt die Zeit für die Zeitspanne von-bis auf sowie den Zeitraster-Abstand (z.B. 10 Minuten) und bietet mit der
 * Methode "getAsTimeArray" einen Zeitarray von konkreten Einzelzeitpunkten aus den Zeitspannendaten.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeRange implements Cloneable, Externalizable {

    private static transient ResourceBundle res = ResourceBundle.getBundle("net.brarara.util.Res");
    public static final long serialVersionUID = 200511010700001L;
    // DateFormat ohne Sekunden
    private static final DateFormat dateFormatOutputWithoutSeconds = GenDate.getDateFormat(1);
    private static final DateFormat dateFormatOutput = GenDate.getDateFormat(2);
    private GenDate fromTime = null;
    private int diffInMinutes = 0;
    private GenDate toTime = null;
    @XmlTransient
    private GenDate[] allTimes = null; // zwischengespeichertes Ergebnis von getAsTimeArray

    // Konstruktoren:
    /**
     * Serialisierungskonstruktor
     */
    public TimeRange() {
    // Leerer Konstruktor, um die Serialisierung zu ermoeglichen
    }

    /**
     * Hauptkonstruktor.
     *
     * @param fromTime       Zeit 1
     * @param diffInMinutes  diff. in Min.
     * @param toTime         Zeit 2
     */
    public TimeRange(GenDate fromTime, int diffInMinutes, GenDate toTime) {
        this.fromTime = fromTime;
        this.diffInMinutes = diffInMinutes;
        this.toTime = toTime;
    }

    /**
     * Konstruktor fuer EINE Uhrzeit ohne Zeitraster
     *
     * @param fromTime GenDate
     */
    public TimeRange(GenDate fromTime) {
        this(fromTime, 0, null);
    }

    /**
     * Konstruktor, der einen String im Format von toString() bekommt.
     * Das format ist:
     * DateFormat, z.B. 11:00
     * oder
     * DateFormat;diffInMinutes;DateFormat, z.B. 11:00;10;15:00
     *
     * @param string   ; stringformat siehe Beschreibung
     * @throws IllegalArgumentException
     * 	   bei falschem Format oder nicht parsbaren Zeiten
     */
    public TimeRange(String string) throws IllegalArgumentException {
        try {
            // Empty tokens are skipped, so ";;10;;12:00" counts as 2 tokens and is rejected; only
            // 1 or 3 tokens are accepted.
            StringTokenizer strtoken = new StringTokenizer(string, ";", false); // kein split, darum StringTokenizer
            if (strtoken.countTokens() == 1) { // fall fromTime:
                this.fromTime = parseTime(strtoken.nextToken());    // aufteilen und parsen.
            } else if (strtoken.countTokens() == 3) { // voller fall (andere Anzahlen sind verboten)
                // daten splitten, in klasse parsen 
                this.fromTime = parseTime(strtoken.nextToken());    // aufteilen und parsen.
                this.diffInMinutes = Integer.parseInt(strtoken.nextToken());
                this.toTime = parseTime(strtoken.nextToken());
            } else {
                // All failures, including parse errors and a bad step, are turned into one
                // IllegalArgumentException that names the expected pattern.
                throw new Exception("count tokens = " + strtoken.countTokens());
            }
        } catch (Exception e) {
            String format = (dateFormatOutput instanceof SimpleDateFormat) ? ((SimpleDateFormat) dateFormatOutput).toPattern() : "@NA";
            throw new IllegalArgumentException(
                    MessageFormat.format(res.getString("InvalidTime"),
                            new String[]{format}));
        }
    }

    /**
     * Errechnet from-bis bei gegebenen Timeraster ein konkretes Zeitraster und gibt es als GenDate-Array aus.
     * Kurios: wenn es nur eine Zeit gibt und keine Timeraster, dann muss genau dieser Zeitpunkt als ZeitArray.
     *
     * @return GenDate[]
     */
    public GenDate[] getAsTimeArray() {
        // The array is cached and never rebuilt, so changes to the fields or the returned GenDates
        // after the first call are not reflected.
        if (this.allTimes == null) {
            // pre-requesits datainput ok?
            if (fromTime != null && diffInMinutes > 0 && toTime != null) { // volle erfassung
                ArrayList list = new ArrayList();
                // Swapping writes back into the fields, so after the first call fromTime is always
                // the earlier time; toString() and serialization then show the swapped order.
                if (fromTime.after(toTime)) {
                    GenDate tmp = fromTime; // vertauschen, wg. spaeteren iterierenden Pruefung
                    fromTime = toTime;
                    toTime = tmp;
                }
                // Zielobjekt zum Iterieren; inkl. Anfangszeit
                GenDate next = new GenDate(fromTime);
                // Each step adds diffInMinutes to a copy; e.g. 10:15 to 10:35 in steps of 10 gives
                // 10:15, 10:25, 10:35, and 10:15 to 10:30 in steps of 10 stops at 10:25.
                while (next.before(toTime)) {
                    list.add(next);
                    // naechsten versuchen (nicht der originale!)
                    next = new GenDate(next);
                    next.add(Calendar.MINUTE, diffInMinutes);
                }
                // letzter genauso genau?
                if (next.equals(toTime)) {
                    list.add(next);
                }
                this.allTimes = (GenDate[]) list.toArray(new GenDate[list.size()]);
            } else if (fromTime != null) // unvollst. erfassung
            {
                this.allTimes = new GenDate[1];
                this.allTimes[0] = fromTime;
            } else {
                this.allTimes = new GenDate[0];
            }
        }
        return this.allTimes;
    }

    /**
     * Realisiert das einfache DateFormat ohne Sekunden, z.B. 11:11 oder
     * 11:11;10;12:12
     *
     * @return  String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (fromTime != null) {
            sb.append(dateFormatOutputWithoutSeconds.format(fromTime.getTime()));
        }
        // A toTime with a step of zero or less is not written, so the string form then parses back
        // as a single time.
        if (toTime != null && diffInMinutes > 0) {
            sb.append(";");
            sb.append(diffInMinutes);

            sb.append(";");
            sb.append(dateFormatOutputWithoutSeconds.format(toTime.getTime()));
        }
        return sb.toString();
    }

    /**
     * Klont ein Array.
     * Jedes Element wird einzeln geklont.
     *
     * @return TimeRange[]
     * @throws CloneNotSupportedException
     */
    public static final TimeRange[] cloneArray(TimeRange[] trs) throws CloneNotSupportedException {
        if (trs == null) {
            return null;
        } else {
            TimeRange[] ret = new TimeRange[trs.length];
            for (int i = 0; i < trs.length; i++) {
                ret[i] = (TimeRange) trs[i].clone();
            }
            return ret;
        }

    }

    /**
     * Klont dieses Objekt (deepklone)
     *
     * @return  Object
     * @throws  CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        TimeRange tr = (TimeRange) super.clone();
        // The times are copied so that the clone does not share mutable GenDates; the cached
        // allTimes array is still shared by the shallow copy.
        tr.fromTime = (GenDate) ((fromTime != null) ? this.fromTime.clone() : null);
        tr.toTime = (GenDate) ((toTime != null) ? this.toTime.clone() : null);
        return tr;
    }

    /**
     * Serialisiert dieses Objekt.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version is written first and skipped in readExternal without a check; the field
        // order here has to match readExternal exactly.
        out.writeLong(serialVersionUID);
        GenDate.externalize(out, this.fromTime);
        GenDate.externalize(out, this.toTime);
        out.writeInt(diffInMinutes);
    }

    /**
     * Deserialisiert dieses Objekt.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readLong();
        this.fromTime = GenDate.getExternalize(in);
        this.toTime = GenDate.getExternalize(in);
        this.diffInMinutes = in.readInt();
    }

    private GenDate parseTime(String string) throws ParseException {
        GenDate c = new GenDate();
        try {
            // The format with seconds is tried first, then the short format, so both "11:00:00"
            // and "11:00" are accepted.
            Date tmp = dateFormatOutput.parse(string);
            c.setTime(tmp);
        } catch (ParseException pex) {
            // zweiter versuch
            Date tmp = dateFormatOutputWithoutSeconds.parse(string);
            c.setTime(tmp);
        }
        return c;
    }

    public static void main(String[] args) {
        try {
            TimeRange ct = new TimeRange("10:15;5;16:02");
            GenDate[] ctl = ct.getAsTimeArray();
            for (int i = 0; i < ctl.length; i++) {
                GenLog.dumpMessage(ctl[i].toTimeString());
            }
            // Two tokens are rejected, so this line throws and goes to the catch.
            ct = new TimeRange("10:15;5");
        } catch (Exception ex) {
            GenLog.dumpException(ex);
        }
    }
}
