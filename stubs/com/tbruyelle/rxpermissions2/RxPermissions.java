// Stand-in for RxPermissions, which no registry here serves: only the members PermissionUtil
// calls, asking Android through a headless fragment and answering on the real RxJava 2.
package com.tbruyelle.rxpermissions2;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    private final FragmentManager fragmentManager;

    public RxPermissions(FragmentActivity activity) {
        fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(Fragment fragment) {
        fragmentManager = fragment.getChildFragmentManager();
    }

    // Emits once whether all are granted; Android is asked only when one is not yet.
    public Observable<Boolean> request(String... permissions) {
        // RxPermissions throws IllegalArgumentException when given no permissions; this stub has
        // no such check and launches the request anyway.
        return Observable.create(emitter -> {
            RequestFragment fragment = new RequestFragment();
            fragment.emitter = emitter;
            fragment.permissions = permissions;
            fragmentManager.beginTransaction().add(fragment, null).commitNow();
            fragment.launcher.launch(permissions);
        });
    }

    public static class RequestFragment extends Fragment {
        private ObservableEmitter<Boolean> emitter;
        private String[] permissions;

        // An interrupted request answers with no results: denied.
        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                    getParentFragmentManager().beginTransaction().remove(this).commit();
                    emitter.onNext(results.keySet().containsAll(Arrays.asList(permissions))
                            && !results.containsValue(false));
                    emitter.onComplete();
                });
    }
}
