package game.town;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's saved record, kept as the one record of an RMS record store.
 */
public final class Assets {
    /** Money a new game starts with: the first rent and the first partner's fee. */
    static final int START_MONEY = GameData.rentFees[0] + GameData.hireRequirements[0][1];

    static final String STORE_NAME = "town";

    /** Fills %char% in the texts. */
    String charName = "小林";
    int money;
    /** Money recharged; a new game keeps it. */
    int bonus;
    int popularity;
    int week;
    /** {promotions left, audience attention} for each house. */
    int[][] houseProgress = new int[5][2];
    boolean soundOn = true;
    /** Whether a record exists. */
    boolean hasSave;
    /** Whether the opening story is still due. */
    boolean hasEvent;
    /** The game is won at this popularity, and lost once the week passes weekGoal. */
    int popularityGoal = 100;
    int weekGoal = 60;

    public Assets(GameCanvas canvas) {
        this.load();
    }

    /**
     * Reads the record; hasSave tells whether there was one.
     */
    public final void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            this.hasSave = store.getNumRecords() > 0;
            if (this.hasSave) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                this.money = in.readInt();
                this.bonus = in.readInt();
                this.popularity = in.readInt();
                this.week = in.readInt();
                for (int i = 0; i < this.houseProgress.length; ++i) {
                    this.houseProgress[i][0] = in.readInt();
                    this.houseProgress[i][1] = in.readInt();
                }
                this.soundOn = in.readBoolean();
                this.hasEvent = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.money);
            out.writeInt(this.bonus);
            out.writeInt(this.popularity);
            out.writeInt(this.week);
            for (int i = 0; i < this.houseProgress.length; ++i) {
                out.writeInt(this.houseProgress[i][0]);
                out.writeInt(this.houseProgress[i][1]);
            }
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.hasEvent);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Starts a new game; the recharged bonus and the sound setting stay. Until it is saved there
     * is no record of it.
     */
    public final void reset() {
        this.money = START_MONEY + this.bonus;
        this.popularity = 0;
        this.week = 1;
        for (int i = 0; i < this.houseProgress.length; ++i) {
            this.houseProgress[i][0] = 0;
            this.houseProgress[i][1] = 0;
        }
        this.hasEvent = true;
        this.hasSave = false;
    }

    /**
     * Called once the opening story hands over to the map, with hasEvent cleared: saving it keeps
     * a continued game from replaying the opening.
     */
    public final void startEvent() {
        this.save();
    }
}
