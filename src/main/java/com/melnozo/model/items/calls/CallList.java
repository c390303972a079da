/*
 * Holds the calls as a mutable list that callers read and append to directly.
 */
package com.melnozo.model.items.calls;

import java.util.ArrayList;
import java.util.List;

public class CallList {
    private List<Call> callList = new ArrayList<>();

    public List<Call> getCallList() {
        return callList;
    }

    public void addCall(Call call) {
        callList.add(call);
    }
}
