package store;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the store's billing service, which can't be had here. It answers as for a user who
 * pays nothing: it owns nothing, a buy ends unpaid, and there is nothing to consume.
 */
public class StoreService {

    public boolean connect() {
        return true;
    }

    public List<String> getOwnedPurchases(Collection<String> productIds) {
        return new ArrayList<String>();
    }

    public boolean buy(Activity activity, String productId, String productType) {
        Log.i("StoreService", "buy " + productId + " (" + productType + ") on " + activity + ": unpaid");
        return false;
    }

    public boolean consume(String productId) {
        return false;
    }
}
