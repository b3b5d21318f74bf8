// Stands in for the user-core service's licence list (shdd.android.components, not published).
package shdd.android.components.zanichelli.usercore.classes;

import java.util.List;

public class GetLicensesResult {
    public final List<License> licenses;

    public GetLicensesResult(List<License> licenses) {
        this.licenses = licenses;
    }
}
