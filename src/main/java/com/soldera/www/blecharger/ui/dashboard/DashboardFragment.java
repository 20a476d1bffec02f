/*
 * Shows the two charger temperatures carried by each Cbagpro event on the "notify_change" bus
 * channel. onCreateView inflates the layout and hands it to init_ui, which looks up both text
 * views and registers an observer that rewrites them on every event.
 */
package com.soldera.www.blecharger.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.soldera.www.blecharger.R;
import com.soldera.www.blecharger.bat.Cbagpro;
import com.jeremyliao.liveeventbus.LiveEventBus;

public class DashboardFragment extends Fragment {

    TextView tv_charge1_temp;
    TextView tv_charge2_temp;
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        init_ui(root);
        return root;
    }
    void init_ui(View view) {
        tv_charge1_temp= view.findViewById(R.id.tv_charge1_temp);
        tv_charge2_temp= view.findViewById(R.id.tv_charge2_temp);
        // The observer is registered with the fragment's view as its lifecycle owner, so it is
        // removed with the view and a recreated view gets only its own.
        LiveEventBus
                .get("notify_change", Cbagpro.class)
                .observe(getViewLifecycleOwner(), new Observer<Cbagpro>() {
                    @Override
                    public void onChanged(@Nullable Cbagpro m) {
                        // The pairing is crossed: the charge1 view shows temp_ex2 and the charge2
                        // view shows temp_ex1. Each value is printed as it arrives with a °C
                        // suffix, and no conversion is applied.
                        tv_charge1_temp.setText( m.charger.temp_ex2+ "°C");
                        tv_charge2_temp.setText(
                                m.charger.temp_ex1+ "°C");
                    }
                });
    }
}
