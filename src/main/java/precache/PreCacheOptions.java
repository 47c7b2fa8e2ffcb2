package precache;

/** Options for {@link PreCacheManager}: the cache size in MB (100 when unset). */
public class PreCacheOptions {
    int cacheSizeMb = 100;

    public void setCacheSize(int mb) {
        cacheSizeMb = mb;
    }
}
