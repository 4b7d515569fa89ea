package unnamed;

/** The box of one track zone on the ground plane, in 16.16 world coordinates. */
final class Zone {
    /**
     * 16.16 fixed point: 65536 is one world unit.
     */
    int minX;
    int minZ;
    int maxX;
    int maxZ;
}
