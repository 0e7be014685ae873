// Shared by the hand-written view-binding stand-ins in this package: finds a view the layout must
// have, as the build's generated bindings do.
package com.example.noise_library.databinding;

import android.view.View;

final class RequiredViews {
    private RequiredViews() {}

    static View find(View root, int id) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + root.getResources().getResourceName(id));
        }
        return view;
    }
}
