/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), a database server that can't be had
 * here: a small working replacement that keeps the documents of this run in memory.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private interface Filter {
        boolean matches(Map<String, Object> data);
    }

    final FirebaseFirestore db;
    final String path;
    private final ArrayList<Filter> filters = new ArrayList<>();
    private Comparator<DocumentSnapshot> order;
    private long limit = -1;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.filters.addAll(filters);
        query.order = order;
        query.limit = limit;
        return query;
    }

    private Query where(final String field, final Object value, final int lowest, final int highest) {
        Query query = copy();
        query.filters.add(new Filter() {
            @Override
            public boolean matches(Map<String, Object> data) {
                if (!data.containsKey(field)) {
                    return false;
                }
                int comparison = Integer.signum(compare(data.get(field), value));
                return comparison >= lowest && comparison <= highest;
            }
        });
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, 0, 0);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, value, -1, -1);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, -1, 0);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, value, 1, 1);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, 0, 1);
    }

    public Query orderBy(final String field, final Direction direction) {
        Query query = copy();
        // Each orderBy replaces the previous one, and documents lacking the field still appear, as
        // null sorting first when ascending; Firestore chains orderBy clauses and drops documents
        // without the field.
        query.order = new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                int comparison = Query.compare(a.get(field), b.get(field));
                return direction == Direction.ASCENDING ? comparison : -comparison;
            }
        };
        return query;
    }

    /**
     * Firestore rejects a limit of zero or less with IllegalArgumentException; here zero gives no
     * documents and a negative one, the default, means no limit.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    /** The listener hears the documents now and then each time they change. */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return db.listen(new Runnable() {
            Object last = this; // nothing heard yet

            @Override
            public void run() {
                QuerySnapshot snapshot = snapshot();
                ArrayList<Object> documents = new ArrayList<>();
                for (QueryDocumentSnapshot document : snapshot) {
                    documents.add(document.getId());
                    documents.add(document.getData());
                }
                if (!documents.equals(last)) {
                    last = documents;
                    listener.onEvent(snapshot, null);
                }
            }
        });
    }

    /** The documents right below this collection that pass the filters, in order, up to the limit. */
    QuerySnapshot snapshot() {
        ArrayList<QueryDocumentSnapshot> documents = new ArrayList<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> entry : db.documents.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix) || key.indexOf('/', prefix.length()) >= 0) {
                continue;
            }
            boolean matches = true;
            for (Filter filter : filters) {
                matches = matches && filter.matches(entry.getValue());
            }
            if (matches) {
                documents.add(new QueryDocumentSnapshot(new DocumentReference(db, key), new HashMap<>(entry.getValue())));
            }
        }
        if (order != null) {
            documents.sort(order);
        }
        while (limit >= 0 && documents.size() > limit) {
            documents.remove(documents.size() - 1);
        }
        return new QuerySnapshot(documents);
    }

    /**
     * Values of different types are compared by toString here, so whereEqualTo("n", 5) matches the
     * string "5"; Firestore never matches across types.
     */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.toString().compareTo(b.toString());
    }
}
