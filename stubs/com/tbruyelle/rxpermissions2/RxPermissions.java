// Stand-in for the RxPermissions library, which no registry this project reaches serves. It holds
// only what MainActivity calls. Names already granted come back at once; the others are asked for
// with Android's permission request, through a headless fragment, and come back when Android answers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Permission> requestEach(String... names) {
        List<Observable<Permission>> answers = new ArrayList<>();
        RequestFragment fragment = new RequestFragment();
        for (String name : names) {
            if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                answers.add(Observable.just(new Permission(name, true)));
            } else {
                PublishSubject<Permission> subject = PublishSubject.create();
                fragment.pending.put(name, subject);
                answers.add(subject);
            }
        }
        if (!fragment.pending.isEmpty()) {
            activity.getSupportFragmentManager().beginTransaction().add(fragment, RequestFragment.TAG).commitNow();
            fragment.requestPermissions(fragment.pending.keySet().toArray(new String[0]), RequestFragment.REQUEST_CODE);
        }
        return Observable.merge(answers);
    }

    /** Receives Android's answer to the request and hands each name's result on. */
    public static class RequestFragment extends Fragment {
        static final String TAG = "RxPermissions";
        static final int REQUEST_CODE = 42;
        final Map<String, PublishSubject<Permission>> pending = new LinkedHashMap<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                PublishSubject<Permission> subject = pending.remove(permissions[i]);
                if (subject != null) {
                    subject.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
                    subject.onComplete();
                }
            }
        }
    }
}
