// Stands in for the IVS component's platform ids (shdd.android.components, not published).
package shdd.android.components.ivs.account.platform;

public enum Platform {
    ANDROID(2);

    public final int id;

    Platform(int id) {
        this.id = id;
    }
}
