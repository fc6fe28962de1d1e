package com.mobile.android.grptalk.calls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.activities.QuickEditMembersActivity;
import com.mobile.android.grptalk.activities.RatingActivity;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchShotTest {
    static void shot(android.app.Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/calls-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void shots() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        LoginResponse host = Calls.fundedUser();
        GroupCall.GroupCallDetails call = Calls.startCall(host, "Anu", Calls.number(), "Ravi", Calls.number());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InProgressActivity.class).putExtra("grpcall", new Gson().toJson(call)).putExtra("from", "Startnow");
        InProgressActivity a = Robolectric.buildActivity(InProgressActivity.class, intent).setup().get();
        RecyclerView roster = a.findViewById(R.id.rv_on_call_members);
        Calls.await(() -> roster.getChildCount() >= 2);
        shot(a, "oncall");
        QuickEditMembersActivity q = Robolectric.buildActivity(QuickEditMembersActivity.class).setup().get();
        shot(q, "quick");
        q.findViewById(R.id.btnkeypad).performClick();
        Calls.await(() -> true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shot(q, "quickpad");
        Intent ri = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class).putExtra("grpcall", new Gson().toJson(call)).putExtra("BatchId", call.batchId);
        RatingActivity r = Robolectric.buildActivity(RatingActivity.class, ri).setup().get();
        RecyclerView rr = r.findViewById(R.id.rcyimages);
        Calls.await(() -> rr.getChildCount() == 3);
        rr.getChildAt(1).performClick();
        Calls.await(() -> true);
        shot(r, "rating");
    }
}
