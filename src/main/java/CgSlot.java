/**
 * A portrait slot: index into GameWorld.cgImages and the file /cg/ID.png.
 */
public class CgSlot {

    public int id;

    public CgSlot(final int id) {
        this.id = id;
    }
}
