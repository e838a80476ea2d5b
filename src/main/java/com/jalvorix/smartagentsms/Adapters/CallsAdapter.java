/*
 * Shows call records as rows of a RecyclerView. Each row is inflated from the calls_container
 * layout and wrapped in a holder that looks up its four text views once. Binding then fills those
 * views with the name, number, duration and date of the record at that position. The adapter keeps
 * the caller's list itself, not a copy.
 */
package com.jalvorix.smartagentsms.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvorix.smartagentsms.R;
import com.jalvorix.smartagentsms.models.ModelCalls;

import java.util.List;

public class CallsAdapter extends RecyclerView.Adapter<CallsAdapter.CallsHolder>{

    private Context context;
    private List<ModelCalls> modelCallsList;
    private LayoutInflater layoutInflater;


    public CallsAdapter(Context context, List<ModelCalls> modelCallsList) {
        this.context = context;
        this.modelCallsList = modelCallsList;
    }

    @Override
    public CallsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is rebuilt from the constructor's context on every call. Passing false for
        // attachToRoot lets the RecyclerView attach the row itself.
        layoutInflater=LayoutInflater.from(context);
        View v=layoutInflater.inflate(R.layout.calls_container,parent,false);
        return new CallsHolder(v);
    }

    @Override
    public void onBindViewHolder(CallsHolder holder, int position) {

        holder.name.setText(modelCallsList.get(position).getName());
        holder.contact.setText(modelCallsList.get(position).getNumber());
        holder.duration.setText(modelCallsList.get(position).getDuration());
        holder.date.setText(modelCallsList.get(position).getDate());


    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor would throw here.
        return modelCallsList.size();
    }

    public static class CallsHolder extends RecyclerView.ViewHolder {

        /**
         * These are filled once per holder, so binding avoids repeated findViewById lookups.
         */
        TextView name,contact,duration,date;

        public CallsHolder(View itemView) {
            super(itemView);

           name=itemView.findViewById(R.id.caller_name);
           contact=itemView.findViewById(R.id.caller_contact);
           duration=itemView.findViewById(R.id.call_duration);
           date=itemView.findViewById(R.id.call_times);
        }
    }
}
