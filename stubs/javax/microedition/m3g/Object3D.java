// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public abstract class Object3D implements Cloneable {

    private int userID;
    private ArrayList<AnimationTrack> tracks = new ArrayList<AnimationTrack>();

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void addAnimationTrack(AnimationTrack track) {
        if (track == null) {
            throw new NullPointerException();
        }
        // Only null and repeated tracks are checked here, while M3G also throws when the track's
        // animated property does not fit this object.
        if (tracks.contains(track)) {
            throw new IllegalArgumentException("track already added");
        }
        tracks.add(track);
    }

    public AnimationTrack getAnimationTrack(int index) {
        return tracks.get(index);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }

    /** No keyframe evaluation: nothing is animated. */
    public int animate(int worldTime) {
        return 0;
    }

    /** Depth-first search over this object and every object it references. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        ArrayList<Object3D> refs = new ArrayList<Object3D>(tracks);
        addReferences(refs);
        for (int i = 0; i < refs.size(); i++) {
            Object3D ref = refs.get(i);
            Object3D found = ref == null ? null : ref.find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A copy holding the same values and references (a Node also copies its subtree). */
    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
        copy.tracks = new ArrayList<AnimationTrack>(tracks);
        copy.duplicated();
        return copy;
    }

    /** Adds the objects this one references directly (for find). */
    void addReferences(ArrayList<Object3D> refs) {
    }

    /** Called on a fresh shallow copy: unshare what the copy must own. */
    void duplicated() {
    }
}
