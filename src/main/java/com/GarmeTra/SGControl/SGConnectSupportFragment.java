/*
 * Asks for a PIN to start a support connection for one device. The device serial, type and uid
 * come from the arguments, defaulting to "", 0 and "" when there are none. On OK with a non-empty
 * PIN, the hashed PIN and those values go to MainActivity.connectSupport. This screen is then
 * popped from the back stack.
 */
package com.GarmeTra.SGControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class SGConnectSupportFragment extends Fragment {

    public SGConnectSupportFragment(){
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sg_fragment_connect_support, container, false);
        Toolbar toolbar = view.findViewById(R.id.tbConnectSupportPIN);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        String sn="";
        int dt=0;
        String uid="";
        Bundle args = getArguments();
        if (args != null) {
            sn = args.getString("");
            dt = args.getInt("");
            uid = args.getString("uid");
        }
        Button btnOK = view.findViewById(R.id.btnOK);
        EditText etPIN = view.findViewById(R.id.etPIN);
        // The anonymous listener can capture only effectively final locals, and sn, dt and uid are
        // reassigned above, so they are copied here.
        String nsn = sn;
        int ndt = dt;
        String nuid = uid;
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, after trimming, and the PIN is then hashed untrimmed
                // with no length rule.
                if(etPIN.getText()==null || etPIN.getText().toString().trim().isEmpty()){
                    etPIN.setError(getString(R.string.msgEnterPIN)); etPIN.requestFocus(); return;
                }
                ((MainActivity)getActivity()).connectSupport(nsn, ndt, nuid, Globals.makeHashPass(etPIN.getText().toString()));
                // The pop uses the back stack name "SG_CONNECT_SUPPORT_FRAGMENT", inclusive, so
                // the opening transaction must carry that name.
                getActivity().getSupportFragmentManager().popBackStackImmediate("SG_CONNECT_SUPPORT_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = view.findViewById(R.id.tvConnectSupportPIN);
        textView.setText(R.string.tvConnectSupportPIN);
    }

}
