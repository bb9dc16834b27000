/*
 * Immutable snapshot of the job and worker counts from an endpoint's health response, built by
 * PARSER. A missing count field reads as 0 through optInt. A missing "jobs" or "workers" object
 * makes getJSONObject throw JSONException.
 */
package com.mobile.bizo.tattoolibrary.runpod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The health answer of an endpoint: {"jobs":{"inQueue":n,"inProgress":n,...},
 * "workers":{"idle":n,"running":n}}.
 */
public class RunpodHealth {
    public final int jobsInQueue;
    public final int jobsInProgress;
    public final int workersIdle;
    public final int workersRunning;

    public RunpodHealth(int jobsInQueue, int jobsInProgress, int workersIdle, int workersRunning) {
        this.jobsInQueue = jobsInQueue;
        this.jobsInProgress = jobsInProgress;
        this.workersIdle = workersIdle;
        this.workersRunning = workersRunning;
    }

    /**
     * Jobs waiting for a worker.
     */
    public float getPendingJobs() {
        // Counts only queued jobs; jobs already in progress are left out.
        return jobsInQueue;
    }

    public int getWorkerCount(boolean includeIdle) {
        // For 2 running and 3 idle workers this gives 5 with includeIdle and 2 without.
        return workersRunning + (includeIdle ? workersIdle : 0);
    }

    @Override
    public String toString() {
        return "RunpodHealth{inQueue=" + jobsInQueue + ", inProgress=" + jobsInProgress
                + ", idle=" + workersIdle + ", running=" + workersRunning + '}';
    }

    public static final JsonParsers.JsonParser<RunpodHealth> PARSER = new JsonParsers.JsonParser<RunpodHealth>() {
        @Override
        protected RunpodHealth parseItem(JSONObject json) throws JSONException {
            JSONObject jobs = json.getJSONObject("jobs");
            JSONObject workers = json.getJSONObject("workers");
            return new RunpodHealth(jobs.optInt("inQueue"), jobs.optInt("inProgress"),
                    workers.optInt("idle"), workers.optInt("running"));
        }

        @Override
        protected String getLogTag() {
            return "RunpodHealth";
        }
    };
}
