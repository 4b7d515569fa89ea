package unnamed;

import java.io.InputStream;

/** Opens the game's resources by id: the index of their path in ResourceIndex.resourcePaths. */
public final class ModelSource implements ResourceIndex {

    public final InputStream open(int id) {
        return ModelSource.class.getResourceAsStream(resourcePaths[id]);
    }
}
