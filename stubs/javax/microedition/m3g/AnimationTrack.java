// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

/** No keyframes: the game only moves tracks from one object to another. */
public class AnimationTrack extends Object3D {

    /**
     * Unlike M3G, this class has no public constructor.
     */
    AnimationTrack() {
    }
}
