/*
 * Defines an authorized GET command named get_plans3 and its result. The result holds four lists
 * of storage plans (individual and team, each in regular and annual form) plus an optional
 * subscription. setBody parses each list through parsePlans after the base result has checked for
 * an error, and getAllPlans joins them.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.StoragePlanModel3;
import com.ixvara.memento.client3.model.SubscriptionModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetStoragePlansCommand3 extends MementoCommandWithAuthorizeBase<MementoGetStoragePlansCommand3.StoragePlansResult> {
    public static class StoragePlansResult extends MementoResultBase3{
        private List<StoragePlanModel3> mIndividualPlans;
        private List<StoragePlanModel3> mTeamPlans;
        private List<StoragePlanModel3> mIndividualPlansAnnual;
        private List<StoragePlanModel3> mTeamPlansAnnual;
        private SubscriptionModel3 subs;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if(isHaveError()){
                // On error the four plan lists and subs all stay null, since these fields have no
                // initial value.
                return;
            }
            Gson gson = new Gson();
            // All four keys are required. parsePlans throws JSONException for a missing one, which
            // leaves the lists parsed before it set and the later ones null.
            mIndividualPlans = parsePlans(gson, body, "plans");
            mTeamPlans = parsePlans(gson, body, "plans_teams");
            mIndividualPlansAnnual = parsePlans(gson, body, "plans_annual");
            mTeamPlansAnnual = parsePlans(gson, body, "plans_teams_annual");

            // subs is optional and stays null when absent.
            if(body.has("subs")){
                subs = gson.fromJson(body.getJSONObject("subs").toString(), SubscriptionModel3.class);
            }
        }

        private List<StoragePlanModel3> parsePlans(Gson gson, JSONObject body, String key) {
            // Returns a fixed-size list from Arrays.asList over the parsed array.
            return Arrays.asList(gson.fromJson(body.getJSONArray(key).toString(), StoragePlanModel3[].class));
        }

        public SubscriptionModel3 getSubs() {
            return subs;
        }

        public List<StoragePlanModel3> getPlans() {
            return mIndividualPlans;
        }

        public List<StoragePlanModel3> getTeamPlans(){
            return mTeamPlans;
        }

        public List<StoragePlanModel3> getIndividualPlansAnnual(){
            return mIndividualPlansAnnual;
        }

        public List<StoragePlanModel3> getTeamPlansAnnual(){
            return mTeamPlansAnnual;
        }

        public List<StoragePlanModel3> getAllPlans(){
            // Copies into a new mutable list in a fixed order: individual, team, individual
            // annual, team annual. For example, 3, 2, 3 and 2 plans give 10 entries, with the team
            // plans at 0-based positions 3 and 4.
            List<StoragePlanModel3> allPlans = new ArrayList<>();
            allPlans.addAll(mIndividualPlans);
            allPlans.addAll(mTeamPlans);
            allPlans.addAll(mIndividualPlansAnnual);
            allPlans.addAll(mTeamPlansAnnual);
            return allPlans;
        }
    }

    public MementoGetStoragePlansCommand3(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_plans3";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> attrs = new HashMap<>();
        return attrs;
    }


    @Override
    protected StoragePlansResult createResultInstance() {
        return new StoragePlansResult();
    }
}
