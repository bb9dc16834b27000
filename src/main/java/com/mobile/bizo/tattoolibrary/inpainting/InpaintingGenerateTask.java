/*
 * Runs one image generation as a background task: it checks usage limits, translates the prompt,
 * builds the job input, submits it to the Runpod server, waits for the job to complete and saves
 * the returned images as files. doInBackground drives every step the same way: it starts an
 * asynchronous call that fills a ResultHolder, then polls that holder every 100 ms while
 * publishing progress. The running job id and the saved result URIs live in SharedPreferences, so
 * a later task resumes polling a submitted job, or reuses saved results, instead of starting over.
 * The static currentTask lets a newer task make an older one stop at its next checkpoint.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.math.MathUtils;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.AppLogger;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.common.SntpClient;
import com.mobile.bizo.tattoolibrary.AppConsts;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.BitmapPair;
import com.mobile.bizo.tattoolibrary.ImageItem;
import com.mobile.bizo.tattoolibrary.PictureEditor;
import com.mobile.bizo.tattoolibrary.SaveImageTask;
import com.mobile.bizo.tattoolibrary.TaskResult;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.runpod.JobInput;
import com.mobile.bizo.tattoolibrary.runpod.RunpodHealth;
import com.mobile.bizo.tattoolibrary.runpod.RunpodStatus;
import com.mobile.bizo.tattoolibrary.runpod.ServerManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class InpaintingGenerateTask extends SaveImageTask {
    /**
     * PREF_RUNNING_JOB_ID is set when a job is submitted and set to null when polling ends, so a
     * task started in between resumes that job instead of submitting a new one.
     */
    protected static final String PREF_RUNNING_JOB_ID = "runningJobId";
    protected static final String PREF_RUNNING_JOB_IS_CHEAP = "runningJobIsCheap";
    protected static final String PREF_LAST_JOB_ID = "lastJobId";
    protected static final String PREF_RUNNING_RESULT_URIS = "runningJobResultUris";
    protected static final String PREF_RUNNING_RESULT_NSFW = "runningJobResultNSFW";

    /**
     * Separator for the URI list and the tag list, each stored as a single string; tokens at the
     * same index belong together.
     */
    protected static final String RESULT_SEPARATOR = ";;;";
    protected static final String STATUS_CHECK_WORK_NAME = "statusCheckWorker";
    /**
     * Latest task started; it is set in onPreExecute and compared by throwIfSuperseded, so
     * starting a new task makes the previous one abort at its next check.
     */
    public static InpaintingGenerateTask currentTask;
    protected static final String DECODE_KEY = "YOUR_DECODE_KEY";
    protected static final int MAX_POLL_ATTEMPTS = 12;
    protected static final int SECONDS_PER_QUEUE_UNIT = 15;
    protected static final int POLL_INTERVAL_SECONDS = 5;

    /**
     * Number of retries after the first attempt, for both the Firestore key read and job
     * submission; each retry waits 5 seconds.
     */
    protected static final int RETRY_COUNT = 2;

    protected static final String PREFS_NAME = "generatePreferences";

    /**
     * Latest job state, recorded by RunpodJobCallback.accepts on the main thread; doInBackground
     * watches it for IN_PROGRESS to switch from the queue stage to the execute stage.
     */
    protected RunpodStatus.JobState runpodStatus = RunpodStatus.JobState.UNKNOWN;
    /**
     * Main-thread handler shared by all tasks and created by the first constructor; Firestore
     * retries and submission retries are posted to it.
     */
    protected static Handler mainHandler;
    
    /**
     * The three stages of the progress bar, worth 3000, 5000 and 2000 units; onProgressUpdate
     * reports their sum, which is 10000 when all three are done.
     */
    protected ProgressTimer prepareTimer;
    protected ProgressTimer queueTimer;
    protected ProgressTimer executeTimer;
    /**
     * Set in the finally block of doInBackground, so it becomes true after success and after any
     * error alike.
     */
    protected boolean finished;
    protected String prompt;
    protected String negativePrompt;
    protected int seed;

    public static String getLastJobId(Context context) {
        return getPreferences(context).getString(PREF_LAST_JOB_ID, null);
    }

    public static File getLastJobInputFile(Context context) {
        return new File(context.getFilesDir(), "lastJobInput.json");
    }

    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Pro users get the resolved pro count; all other users get the app's free count.
     */
    public static int getMaxResultCount(Context context) {
        TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
        boolean isProVersion = AppConsts.isProVersion(context);
    
        if (isProVersion) {
            return resolveMaxResultCount(app);
        } else {
            return app.getResultsCountFree();
        }
    }

    /**
     * Takes the first positive value among the local override, the stored "results_max_count_pro"
     * setting and the app's pro default. For example, an override of 0 and a setting of 6 gives 6;
     * with both unset, the app default is used.
     */
    public static int resolveMaxResultCount(TattooLibraryApp app) {
        int maxResultCount = InpaintingSettings.getMaxResultCountOverride(app);
    
        if (maxResultCount <= 0) {
            maxResultCount = PrefsUtil.getLong(app, "results_max_count_pro", -1L).intValue();
            if (maxResultCount <= 0) {
                return app.getResultsCountPro();
            }
        }
        return maxResultCount;
    }

    /**
     * mkdirs runs on every call, so callers can write into the returned directory straight away.
     */
    public static File getResultsDir(Context context) {
        File dir = new File(context.getFilesDir(), "generateResults");
        dir.mkdirs();
        return dir;
    }

    public static String getRunningJobId(Context context) {
        return getPreferences(context).getString(PREF_RUNNING_JOB_ID, null);
    }

    /**
     * Rebuilds the results stored by saveRunningJobResults. Missing keys default to "", and split
     * turns that into one empty token that is skipped, so nothing saved yields empty lists. Each
     * kept URI gets the tag at the same index, or "neutral" if the tag list is shorter.
     */
    public static JobResults getRunningJobResults(Context context) {
        String serializedUris = "";
        String serializedTags = "";
    
        List<Uri> uris = new ArrayList<>();
        List<String> nsfwTags = new ArrayList<>();
    
        serializedUris = getPreferences(context).getString(PREF_RUNNING_RESULT_URIS, serializedUris);
        serializedTags = getPreferences(context).getString(PREF_RUNNING_RESULT_NSFW, serializedTags);
    
        String[] uriTokens = serializedUris.split(RESULT_SEPARATOR);
        String[] tagTokens = serializedTags.split(RESULT_SEPARATOR);
    
        if (uriTokens != null) {
            for (int i = 0; i < uriTokens.length; i++) {
                String uriToken = uriTokens[i];
            
                if (!TextUtils.isEmpty(uriToken)) {
                    uris.add(Uri.parse(uriToken));
                
                    String tagToken = tagTokens != null && i < tagTokens.length ? tagTokens[i] : null;
                
                    if (tagToken != null) {
                        nsfwTags.add(tagToken);
                    } else {
                        nsfwTags.add("neutral");
                    }
                }
            }
        }
    
        return new JobResults(uris, nsfwTags);
    }

    /**
     * Starts the read with RETRY_COUNT retries and returns at once; FirestoreTaskListener
     * completes or fails the holder later.
     */
    public static void fetchApiKey(Context context, ResultHolder<String> resultHolder, Handler mainHandler) {
        fetchApiKeyWithRetries(context, resultHolder, mainHandler, RETRY_COUNT);
    }

    /**
     * Source.SERVER bypasses the local cache, so every attempt needs a server response, and a
     * failed attempt goes through the retry path.
     */
    public static void fetchApiKeyWithRetries(Context context, ResultHolder<String> resultHolder, Handler mainHandler, int retryCount) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        firestore.collection("runpod").document("prod").get(Source.SERVER).addOnCompleteListener(new 
        FirestoreTaskListener(resultHolder, context, retryCount, mainHandler));
    }

    /**
     * Written by executeRunpodJobWithRetries before submission; checkRunpodHealth and
     * RunpodJobRunnable read it to pick the cheap or regular endpoints, including for a resumed
     * job.
     */
    public static boolean isRunningJobCheap(Context context) {
        return getPreferences(context).getBoolean(PREF_RUNNING_JOB_IS_CHEAP, false);
    }

    /**
     * Only the first task constructed creates the shared mainHandler; later tasks reuse it.
     */
    public InpaintingGenerateTask(Context context, ImageItem imageItem, List<PictureEditor> editors, BitmapPair bitmapPair, String prompt, String negativePrompt, int seed) {
        super(context, imageItem, editors, bitmapPair, null, null);
        this.prompt = prompt;
        this.negativePrompt = negativePrompt;
        this.seed = seed;

        if (mainHandler == null) {
            mainHandler = new Handler(context.getApplicationContext().getMainLooper());
        }
    }

    /**
     * Saves each image that status can write and records its URI and rating together. File names
     * use the count of images saved so far rather than the loop index, so the files stay numbered
     * without gaps: if image 1 of 3 fails to save, image 2 is written to 1.webp.
     */
    public static JobResults buildJobResults(Context context, RunpodStatus status) {
        List<Uri> uris = new ArrayList();
        List<String> nsfwTags = new ArrayList();
    
        File baseDir = getResultsDir(context);
    
        for (int i = 0; i < status.getImageCount(); i++) {
            File imageFile = new File(baseDir, uris.size() + ".webp");
        
            if (status.saveImage(i, imageFile)) {
                uris.add(Uri.fromFile(imageFile));
                nsfwTags.add(status.getRating(i));
            }
        }
    
        return new JobResults(uris, nsfwTags);
    }

    /**
     * Requires the application context to be an AppLibraryApp; the cast throws otherwise.
     */
    protected static void logEvent(Context context, String value) {
        ((AppLibraryApp) context.getApplicationContext()).logEvent(value);
    }

    public static void setLastJobId(Context context, String jobId) {
        getPreferences(context).edit().putString(PREF_LAST_JOB_ID, jobId).apply();
    }

    public static void setRunningJobId(Context context, String jobId) {
        getPreferences(context).edit().putString(PREF_RUNNING_JOB_ID, jobId).apply();
    }

    public static void setRunningJobIsCheap(Context context, boolean isCheap) {
        getPreferences(context).edit().putBoolean(PREF_RUNNING_JOB_IS_CHEAP, isCheap).apply();
    }

    /**
     * Stores URIs and tags as strings joined by the separator, with the trailing separator
     * removed, so two URIs a and b become "a;;;b". Null or empty results store null for both keys,
     * which SharedPreferences treats as removing them, so getRunningJobResults then returns empty
     * lists. The tag loop expects nsfwTags to be non-empty whenever uris is, as buildJobResults
     * produces.
     */
    public static void saveRunningJobResults(Context context, JobResults results) {
        String serializedUris = null;
        String serializedTags = null;

        if (results != null && results.uris != null && !results.uris.isEmpty()) {
            StringBuilder uriBuilder = new StringBuilder();

            for (Uri uri : results.uris) {
                uriBuilder.append(uri.toString()).append(RESULT_SEPARATOR);
            }

            uriBuilder.delete(uriBuilder.length() - RESULT_SEPARATOR.length(), uriBuilder.length());
            serializedUris = uriBuilder.toString();

            StringBuilder tagBuilder = new StringBuilder();

            for (String tag : results.nsfwTags) {
                tagBuilder.append(tag).append(RESULT_SEPARATOR);
            }

            tagBuilder.delete(tagBuilder.length() - RESULT_SEPARATOR.length(), tagBuilder.length());
            serializedTags = tagBuilder.toString();
        }

        getPreferences(context).
                edit().
                putString(PREF_RUNNING_RESULT_URIS, serializedUris).
                putString(PREF_RUNNING_RESULT_NSFW, serializedTags).
                apply();
    }

    /**
     * Posts the first poll to the main thread through a new Handler; RunpodJobCallback reuses that
     * handler to post retries, each with one retry fewer.
     */
    protected void startRunpodJob(String apiKey, String jobId, ResultHolder<RunpodStatus> holder, int retries) {
        TattooLibraryApp app = getTattooApp();
        Handler handler = new Handler(app.getMainLooper());

        handler.post(new RunpodJobRunnable(this, holder, retries, handler, apiKey, jobId, app));
    }

    /**
     * Appended after any negative prompt the user entered, in doInBackground.
     */
    protected String getDefaultNegativePrompt() {
        return "skin only, empty, no tattoo, ugly, tiling, duplicate, poorly drawn hands, poorly drawn feet, poorly drawn face, out of frame, extra limbs, disfigured, deformed, body out of frame, bad anatomy, watermark, signature, cut off, low contrast, underexposed, overexposed, bad art, beginner, amateur, distorted face, white, white color, white background";
    }

    protected String getPromptPrefix() {
        return "tattoo, ";
    }

    protected TattooLibraryApp getTattooApp() {
        return (TattooLibraryApp) context.getApplicationContext();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Runs on the thread started by prepareJobInputInBackground. It passes a blank 8×8 image and
     * mask with a 512×512 size; the step count and scheduler come from stored preferences, with
     * defaults of 25 and "UniPCMultistep". The prepared JSON is also written to lastJobInput.json,
     * and if that write fails the file is deleted so no partial copy remains.
     */
    protected JobInput prepareJobInput(String prompt, String negativePrompt, int maxResultCount) throws JobInputException, JSONException {
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        int steps = PrefsUtil.getLong(context, "inference_iterations", 25L).intValue();
        String scheduler = PrefsUtil.getString(context, "inference_scheduler", "UniPCMultistep");
        JobInput input = new JobInput(image, mask, prompt, negativePrompt, 512, 512, maxResultCount, seed, 7.5F, steps, 0.5F, scheduler, false, 1);
        
        publishProgress(null);
        input.prepareInput(context);

        File savedFile = getLastJobInputFile(context);

        try (PrintWriter writer = new PrintWriter(new FileWriter(savedFile))) {
            writer.write(input.getCachedInput().toString());
        } catch (Exception exception) {
            Logger.error("InpaintingGenerateTask", "Saving input json to file failed", exception);
            savedFile.delete();
        }

        publishProgress(null);

        return input;
    }


    /**
     * Returns at once. A new thread prepares the input and completes the holder, or fails it with
     * whatever exception prepareJobInput threw; doInBackground then rethrows that exception.
     */
    protected ResultHolder<JobInput> prepareJobInputInBackground(String prompt, String negativePrompt, int resultCount) {
        final ResultHolder holder = new ResultHolder();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JobInput input = prepareJobInput(prompt, negativePrompt, resultCount);
                    holder.complete(input);
                } catch (Exception exception) {
                    holder.fail(exception);
                }
            }
        })).start();
    
        return holder;
    }

    /**
     * Sends the error with the prompt attached as custom data through the app's exception
     * reporter; the task itself keeps running.
     */
    protected void reportErrorWithPrompt(Throwable error, String prompt) {
        Map<String, String> customData = new HashMap<>();
        customData.put("prompt", prompt);

        ((TattooLibraryApp) context.getApplicationContext()).reportException(error, customData);
    }

    protected void executeRunpodJob(String apiKey, JobInput input, ResultHolder<RunpodStatus> holder) {
        executeRunpodJobWithRetries(apiKey, input, holder, RETRY_COUNT);
    }

    /**
     * Chooses the endpoint from the remaining retries. With a key, retries equal to RETRY_COUNT
     * use runCheapJob, retries of 0 use runJob without the key, and any other count uses
     * runOnEndpoint; without a key, runJob is always used. The cheap flag is saved before the call
     * so later health checks and polls follow the same path. On failure, RunpodRunCallback calls
     * back here with one retry fewer.
     */
    protected void executeRunpodJobWithRetries(String apiKey, JobInput input, ResultHolder<RunpodStatus> holder, int retries) {
        TattooLibraryApp app = getTattooApp();
        RunpodRunCallback callback = new RunpodRunCallback(this, holder, retries, apiKey, input);
        boolean hasApiKey = !TextUtils.isEmpty(apiKey);

        if (retries == RETRY_COUNT && hasApiKey) {
            setRunningJobIsCheap(context, true);
            app.getRunpodServer().runCheapJob(apiKey, input, callback);
        } else if (retries == 0 || !hasApiKey) {
            setRunningJobIsCheap(context, false);
            app.getRunpodServer().runJob(input, callback);
        } else {
            setRunningJobIsCheap(context, false);
            app.getRunpodServer().runOnEndpoint(apiKey, input, callback);
        }
    }

    /**
     * Cancels any pending check and enqueues a RunpodStatusCheckWorker under the unique name with
     * REPLACE. RunpodJobCallback calls this with 60 seconds on every status update, so the
     * background check keeps moving later while polling is alive.
     */
    protected void scheduleStatusCheck(int delaySeconds) {
        cancelStatusCheck();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RunpodStatusCheckWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .addTag("statusCheckWorker")
                .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork("statusCheckWorker", ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // Stops the trace started in onPreExecute.
        TattooLibraryApp.tracer.stop("InpaintingGenerateTask_working");
    }

    /**
     * Identifies the prompt's language, then translates it with TextTranslator. A failed
     * identification, an unsupported language or an exception while setting up the translator all
     * go to this callback's onError, which falls back to translateToEnglish.
     */
    protected void translatePrompt(String originalText, ResultHolder<String> holder) {
        TextTranslator.identifyLanguage(originalText, new TextTranslator.TranslatorCallback<String>() {
            public void onError(Exception exception) {
                translateToEnglish(originalText, holder, exception);
            }

            @Override
            public void onResult(String detectedLanguage, Exception exception) {
                if (TextUtils.isEmpty(detectedLanguage)) {
                    LanguageDetectionException error = new LanguageDetectionException("Failed to identify language", new RuntimeException(originalText));

                    onError(error);
                } else {
                    String targetLanguage = detectedLanguage;

                    // When the detected language matches Locale.UK's language code, the device's
                    // default language is used instead; any other detected code is passed through
                    // unchanged.
                    if (detectedLanguage.equalsIgnoreCase(Locale.UK.getLanguage())) {
                        targetLanguage = Locale.getDefault().getLanguage();
                    }

                    try {
                        Logger.info("test", "translation MLKIT identified language: " + detectedLanguage + ", chosen language=" + targetLanguage);

                        TextTranslator translator = new TextTranslator(targetLanguage);
                        // Effectively final copy, so the inner callback can include the language
                        // in its error message.
                        String chosenLanguage = targetLanguage;

                        translator.translate(originalText, new TextTranslator.TranslatorCallback<String>() {
                            @Override
                            public void onResult(String translatedText, Exception error) {
                                if (error != null || TextUtils.isEmpty(translatedText)) {
                                    TranslationException translationError = new TranslationException("Translation failed", new RuntimeException("Lang=" + chosenLanguage + ", str=" + originalText));

                                    onError(translationError);
                                } else {
                                    holder.complete(translatedText);
                                }

                                // The translator is closed after every result, success or failure.
                                translator.close();
                            }
                        });
                    } catch (IllegalArgumentException unsupportedException) {
                        // IllegalArgumentException from creating the translator or from the
                        // translate call is reported as an unsupported language.
                        LanguageNotSupportedException error = new LanguageNotSupportedException("Lang not supported: " + targetLanguage);

                        onError(error);
                    } catch (Exception otherException) {
                        TranslationException error = new TranslationException("Translator exception", otherException);
                        onError(error);
                    }
                }
            }
        });
    }

    /**
     * Fallback translation from an automatically detected language to English. On failure the
     * holder receives the exception passed in by the caller, not the service's error text.
     */
    protected void translateToEnglish(String originalText, ResultHolder<String> holder, Exception exception) {
        TranslationTask translateRequest = new TranslationTask("auto", "en", originalText);
        TranslationTask.TranslationCallback callback = new TranslationTask.TranslationCallback() {
            @Override
            public void onFailure(String error) {
                holder.fail(exception);
            }
            
            @Override
            public void onSuccess(String translatedText) {
                holder.complete(translatedText);
            }
        };
    
        translateRequest.execute(callback);
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppLogger appLogger = getTattooApp().getAppLogger();
    
        try {
            if (appLogger != null) {
                appLogger.log("InpaintingGenerateTask starting");
            }

            // The prepare stage assumes 12 seconds for its 3000 units; it is marked done early
            // below when a job or results already exist.
            prepareTimer = new ProgressTimer(12000L, 3000);
            setStageMessage(context.getString(AppResources.StringRes.generatetask_prepare));

            // Saved results or a saved running job id mean an earlier task got past submission, so
            // this task resumes instead of submitting again.
            JobResults results = getRunningJobResults(context);
            String jobId = getRunningJobId(context);
            boolean hasRunningJob = !TextUtils.isEmpty(jobId);

            if (hasRunningJob || !results.uris.isEmpty()) {
                prepareTimer.setDone(true);
            }

            // With saved results nothing is fetched or submitted; control goes straight to the
            // ready stage.
            if (results.uris.isEmpty()) {
                // Получение API ключа
                ResultHolder<String> apiKeyHolder = new ResultHolder<>();
                // Started first so the key read overlaps with the limit check and the translation;
                // every path below waits on it before the key is used.
                fetchApiKey(context, apiKeyHolder, mainHandler);

                // Обработка нового запуска (нет запущенного задания)
                if (!hasRunningJob) {
                    // Only the first matching case applies: local quota left, then a pending reset
                    // flag, then a pending retry flag, then the server-side limit for pro users.
                    boolean needsReset = InpaintingSettings.needsReset(context);
                    boolean needsRetry = InpaintingSettings.needsRetry(context);
                    long generationLimit = getTattooApp().getLocalGenerationsLimit();
                    // With a local limit of 3, usage counts 0, 1 and 2 are under the limit and get
                    // incremented; at a count of 3 the request moves on to the flag checks.
                    boolean isUnderLimit = InpaintingSettings.getUsageCount(context) < generationLimit;
                    boolean isProVersion = AppConsts.isProVersion(context);

                    if (isUnderLimit) {
                        InpaintingSettings.incrementUsageCount(context);
                    } else if (needsReset) {
                        InpaintingSettings.setNeedsReset(context, false);
                    } else if (needsRetry) {
                        InpaintingSettings.setNeedsRetry(context, false);
                        InpaintingSettings.clearRetryState(context);
                    } else if (isProVersion) {
                        // Проверка лимита использования для Pro-версии
                        ResultHolder<Boolean> usageHolder = new ResultHolder<>();
                        checkUsageLimit(usageHolder);

                        // Each wait loop polls every 100 ms and publishes progress, so the timers
                        // keep advancing on screen.
                        while (!usageHolder.isDone()) {
                            publishProgress(null);
                            Thread.sleep(100L);
                        }

                        if (!usageHolder.isSuccess()) {
                            // A failed subscription read or an interrupted wait inside
                            // checkUsageLimit ends the task through the catch below.
                            throw usageHolder.error;
                        }

                        if (!usageHolder.value) {
                            throw new LimitReachedException("Limit reached!");
                        }

                        // Checked after each long wait, so a superseded task stops before doing
                        // more network work.
                        throwIfSuperseded();
                    }

                    // Перевод промпта
                    ResultHolder<String> translationHolder = new ResultHolder<>();
                    translatePrompt(prompt, translationHolder);

                    // Waits for both the key and the translation. A failed key read leaves
                    // apiKeyHolder.value null, which later selects the paths that need no key.
                    while (!apiKeyHolder.isDone() || !translationHolder.isDone()) {
                        publishProgress(null);
                        Thread.sleep(100L);
                    }

                    // A translation failure is only reported; the untranslated prompt is used
                    // below.
                    if (!translationHolder.isSuccess()) {
                        reportErrorWithPrompt(translationHolder.error, prompt);
                    }

                    Logger.info("test", "translation src=" + prompt + ", output=" + translationHolder.value);
                    throwIfSuperseded();

                    // Подготовка входных данных
                    int resultCount = getMaxResultCount(context);
                    // For example, a negative prompt of "blurry" becomes "blurry, " followed by
                    // the default list; an empty one gives the default list alone.
                    String fullNegativePrompt = (TextUtils.isEmpty(negativePrompt) ? "" : negativePrompt + ", ") + getDefaultNegativePrompt();
                    // The prompt always starts with getPromptPrefix; for example, a translated
                    // "dragon" becomes "tattoo, dragon".
                    String fullPrompt = getPromptPrefix() + (translationHolder.isSuccess() ? translationHolder.value : prompt);

                    Logger.info("test", "job prompt=" + fullPrompt + ", orgPrompt=" + prompt + ", negativePrompt=" + fullNegativePrompt);

                    ResultHolder<JobInput> jobInputHolder = prepareJobInputInBackground(fullPrompt, fullNegativePrompt, resultCount);

                    while (!jobInputHolder.isDone()) {
                        publishProgress(null);
                        Thread.sleep(100L);
                    }

                    if (!jobInputHolder.isSuccess()) {
                        throw jobInputHolder.error;
                    }

                    JobInput jobInput = jobInputHolder.value;
                    throwIfSuperseded();

                    // Запуск задания на Runpod
                    ResultHolder<RunpodStatus> runResultHolder = new ResultHolder<>();
                    // RunpodRunCallback stores the returned id as the running job id, so a later
                    // task that reads it takes the resume branch.
                    executeRunpodJob(apiKeyHolder.value, jobInput, runResultHolder);

                    while (!runResultHolder.isDone()) {
                        publishProgress(null);
                        Thread.sleep(100L);
                    }

                    if (!runResultHolder.isSuccess()) {
                        throw runResultHolder.error;
                    }

                    // The cached JSON is dropped once submission succeeds; the copy in
                    // lastJobInput.json is kept.
                    jobInput.clearCachedInput();
                    jobId = runResultHolder.value.id;
                } else {
                    // Ожидание получения ключа API для существующего задания
                    while (!apiKeyHolder.isDone()) {
                        publishProgress(null);
                        Thread.sleep(100L);
                    }
                }

                // Проверка состояния Runpod
                ResultHolder<Integer> healthHolder = new ResultHolder<>();

                // Without a key the health check is skipped, and the queue estimate falls back to
                // 30 seconds.
                if (!TextUtils.isEmpty(apiKeyHolder.value)) {
                    checkRunpodHealth(apiKeyHolder.value, healthHolder);

                    while (!healthHolder.isDone()) {
                        publishProgress(null);
                        Thread.sleep(100L);
                    }
                } else {
                    healthHolder.fail(new RuntimeException("Api key is null"));
                }

                throwIfSuperseded();
                // For example, a health result of 60 gives a 60-second queue timer, and a failed
                // check gives 30.
                int estimatedWaitSeconds = healthHolder.isSuccess() ? healthHolder.value : 30;

                queueTimer = new ProgressTimer(estimatedWaitSeconds * 1000, 5000);
                // For a new submission the prepare timer is still running at this point, so it is
                // marked done here.
                prepareTimer.setDone(true);
                setStageMessage(context.getString(AppResources.StringRes.generatetask_queue));

                // Ожидание завершения задания
                ResultHolder<RunpodStatus> queueResultHolder = new ResultHolder<>();
                // Polls either the job just submitted or the id read from preferences.
                queueRunpodJob(apiKeyHolder.value, jobId, queueResultHolder);

                while (!queueResultHolder.isDone()) {
                    // The first IN_PROGRESS seen completes the queue stage and starts the execute
                    // stage; because executeTimer is then non-null, the message and timer are set
                    // only once.
                    if (runpodStatus == RunpodStatus.JobState.IN_PROGRESS) {
                        queueTimer.setDone(true);

                        if (executeTimer == null) {
                            setStageMessage(context.getString(AppResources.StringRes.generatetask_execute));
                            executeTimer = new ProgressTimer(15000L, 2000);
                        }
                    }

                    publishProgress(null);
                    Thread.sleep(100L);
                }

                throwIfSuperseded();
                // Both timers are marked done whether the poll succeeded or failed.
                queueTimer.setDone(true);

                if (executeTimer != null) {
                    executeTimer.setDone(true);
                }

                if (!queueResultHolder.isSuccess()) {
                    throw queueResultHolder.error;
                }

                // Writes the returned images to the results directory and replaces the empty
                // results loaded earlier.
                results = buildJobResults(context, queueResultHolder.value);
            }

            // Завершение таймеров
            if (queueTimer == null) {
                queueTimer = ProgressTimer.createFinishedTimer(5000);
            }

            if (executeTimer == null) {
                executeTimer = ProgressTimer.createFinishedTimer(2000);
            }

            setStageMessage(context.getString(AppResources.StringRes.generatetask_ready));
            // Keeps the ready message showing for one second before the result is set.
            Thread.sleep(1000L);

            // A job that finished but produced no saved image ends as a failure.
            if (results.uris.isEmpty()) {
                throw new GenerationFailedException("Failed to generate images");
            }

            result = new TaskResult(true, true, null);
            result.setPayload(results);

        } catch (Throwable throwable) {
            // Every error, including a superseded task or a reached limit, is turned into the task
            // result by handleSaveError instead of propagating.
            result = handleSaveError(throwable, null);
        } finally {
            finished = true;
        }

        if (appLogger != null) {
            appLogger.log("InpaintingGenerateTask finished");
        }

        // The outcome is carried by the result field, not by the return value.
        return null;
    }

    protected void setStageMessage(String stageName) {
        setStatusMessage(stageName, context.getString(AppResources.StringRes.generatetask_info));
    }

    @Override
    protected String getSaveErrorMessage() {
        return context.getString(AppResources.StringRes.generate_error);
    }

    /**
     * Joins the stage name and the info text with a blank line into the inherited tattooName
     * field, then publishes progress so the change shows.
     */
    protected void setStatusMessage(String phase, String message) {
        tattooName = phase + "\n\n" + message;
        publishProgress(null);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Progress is the sum of the three timers, from 0 to 10000. For example, with prepare done
        // (3000) and 15 seconds into a 30-second queue (2500), it is 5500.
        progress = 0;

        if (prepareTimer != null) {
            progress = prepareTimer.getProgress();
        }

        if (queueTimer != null) {
            progress = progress + queueTimer.getProgress();
        }

        if (executeTimer != null) {
            progress = progress + executeTimer.getProgress();
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        TattooLibraryApp.tracer.start("InpaintingGenerateTask_working");
        super.onPreExecute();
        // Registering as currentTask here, before the background work starts, makes any older
        // running task fail its next throwIfSuperseded.
        currentTask = this;
        setStageMessage(context.getString(AppResources.StringRes.generatetask_prepare));
    }

    protected void cancelStatusCheck() {
        // Uses the same unique work name as scheduleStatusCheck.
        WorkManager.getInstance(context).cancelUniqueWork("statusCheckWorker");
    }

    /**
     * Blocks the calling thread, which is doInBackground here. Waits up to 150 × 100 ms = 15 s for
     * NTP time, then uses the device clock. The count returned by getGenerationsUsed is compared
     * against the limit, so with a limit of 10 a returned 10 refuses the request. The count is
     * incremented only when the request is allowed. Only InterruptedException becomes a failure here.
     */
    protected void checkUsageLimit(ResultHolder<Boolean> resultHolder) {
        TattooLibraryApp app = getTattooApp();
        InpaintingHandler inpaintingHandler = app.getInpaintingHandler();
    
        try {
            ResultHolder<DocumentSnapshot> userDocHolder = new ResultHolder<>();
            // The loop below blocks until the subscription document arrives; a failed read fails
            // the result with that same error.
            inpaintingHandler.fetchSubscription(userDocHolder);
        
            while (!userDocHolder.isDone()) {
                publishProgress(null);
                Thread.sleep(100L);
            }
        
            if (!userDocHolder.isSuccess()) {
                resultHolder.fail(userDocHolder.error);
                return;
            }
        
            final ResultHolder<Long> timeHolder = new ResultHolder<>();
            SntpClient.requestTimeAsync(new SntpClient.TimeCallback() {
                @Override
                public void onResult(Long ntpTime, Exception error) {
                    // A null or non-positive time counts as a failure, which leads to the device
                    // clock being used below.
                    if (ntpTime != null && ntpTime > 0L) {
                        timeHolder.complete(ntpTime);
                    } else {
                        Exception timeError = error != null ? error : new RuntimeException("NTP Time obtaining failed with unknown exc");
                    
                        timeHolder.fail(timeError);
                    }
                }
            });

            for (int i = 0; !timeHolder.isDone() && i < 150; i++) {
                publishProgress(null);
                Thread.sleep(100L);
            }

            long timestamp = timeHolder.isDone() && timeHolder.isSuccess() ? timeHolder.value : System.currentTimeMillis();
            long currentUsage = inpaintingHandler.getGenerationsUsed(userDocHolder.value, timestamp);
    
            Logger.info("test", "gens used=" + currentUsage);
    
            long limit = app.getGenerationsLimit();

            if (currentUsage >= limit) {
                resultHolder.complete(Boolean.FALSE);
            } else {
                inpaintingHandler.incrementGenerationsUsed(userDocHolder.value, timestamp);
                resultHolder.complete(Boolean.TRUE);
            }
        
        } catch (InterruptedException exception) {
            resultHolder.fail(exception);
        }
    }

    /**
     * Compares this task with the static currentTask by identity; it is called after each blocking
     * wait and by RunpodJobCallback on every status update.
     */
    protected void throwIfSuperseded() throws TaskSupersededException {
        if (currentTask != this) {
            throw new TaskSupersededException("New task appeared, stopping this one");
        }
    }

    /**
     * The queue estimate is max(1, pending) / max(1, workers), rounded up and clamped
     * to 1..30. The result is multiplied by 15 s and halved with integer division for cheap
     * jobs. For example, 7 pending jobs on 2 workers gives 3.5, rounded up to 4.
     */
    protected void checkRunpodHealth(String apiKey, ResultHolder<Integer> holder) {
        TattooLibraryApp app = getTattooApp();
        // Uses the cheap flag saved at submission, so a resumed job queries the same kind of
        // endpoint it was started on.
        boolean cheap = isRunningJobCheap(context);
        ServerManager.ResultCallback<RunpodHealth> healthCallback = new ServerManager.ResultCallback<RunpodHealth>() {
            @Override
            public void onSuccess(RunpodHealth health) {
                Logger.info("test", "runpod checkHealth ok, health:" + health);
                
                float pendingJobs = health.getPendingJobs();
                int workerCount = health.getWorkerCount(true);
                float estimatedWaitTime = Math.max(1.0F, pendingJobs) / Math.max(1, workerCount);
                int clampedTime = MathUtils.clamp((int) Math.ceil(estimatedWaitTime), 1, 30);
                // For example, 4 units give 60 seconds, or 30 for a cheap job; the cap of 30 units
                // gives at most 450 seconds.
                int timerSeconds = clampedTime * SECONDS_PER_QUEUE_UNIT / (cheap ? 2 : 1);
                
                holder.complete(timerSeconds);
            }

            @Override
            public void onFailure(Exception exception) {
                RunpodException runpodException = new RunpodException("Runpod checkHealth failed", exception);
                holder.fail(runpodException);
                Logger.error("test", "runpod checkHealth failed", exception);
            }
        };

        if (cheap) {
            app.getRunpodServer().checkCheapHealth(apiKey, healthCallback);
        } else {
            app.getRunpodServer().checkApiHealth(apiKey, healthCallback);
        }
    }

    protected void queueRunpodJob(String apiKey, String jobId, ResultHolder<RunpodStatus> holder) {
        // Two retries mean a failing poll is tried up to three times, 5 seconds apart, with the
        // poll method chosen anew by RunpodJobRunnable each time.
        startRunpodJob(apiKey, jobId, holder, 2);
    }

    /**
     * Thrown by throwIfSuperseded; RunpodJobCallback also uses it to fail the poll holder.
     */
    public static class TaskSupersededException extends Exception {
        private static final long serialVersionUID = 1L;

        public TaskSupersededException(String message) {
            super(message);
        }
    }

    /**
     * Time-based progress: units grow linearly with elapsed time over an expected duration, stop
     * at totalUnits, and setDone makes the value jump straight to the full amount.
     */
    protected static class ProgressTimer {
        /**
         * Timing starts when the timer is created, not when it is first read.
         */
        protected long startTime = System.currentTimeMillis();
        protected int totalUnits;
        protected long durationMillis;
        protected boolean done;

        public ProgressTimer(long duration, int totalUnits) {
            this.durationMillis = duration;
            this.totalUnits = totalUnits;
        }

        /**
         * A 1 ms duration plus the done flag make the timer report its full units at once.
         */
        public static ProgressTimer createFinishedTimer(int totalUnits) {
            ProgressTimer timer = new ProgressTimer(1L, totalUnits);
            
            timer.setDone(true);
            
            return timer;
        }

        public int getProgress() {
            if (done) {
                return totalUnits;
            } else {
                // For example, 6 seconds into a 12-second timer of 3000 units gives 1500; past the
                // duration it stays at 3000.
                long elapsedTime = System.currentTimeMillis() - startTime;
                float progressRatio = elapsedTime * 1.0F / durationMillis;
                float clampedRatio = MathUtils.clamp(progressRatio, 0.0F, 1.0F);
                
                return (int) (clampedRatio * totalUnits);
            }
        }

        public void setDone(boolean status) {
            done = status;
        }
    }

    /**
     * Parcelable result of a generation made of two parallel lists: nsfwTags at index i is the
     * rating of the image at uris index i.
     */
    public static class JobResults extends SaveImageTask.SavedImage implements Parcelable {
        public static final Creator<JobResults> CREATOR = new Creator<JobResults>() {
            @Override
            public JobResults createFromParcel(Parcel source) {
                return new JobResults(source);
            }

            @Override
            public JobResults[] newArray(int size) {
                return new JobResults[size];
            }
        };
        public final List<Uri> uris;
        public final List<String> nsfwTags;

        public JobResults() {
            this(new ArrayList(), new ArrayList());
        }

        public JobResults(List<Uri> uris, List<String> nsfwTags) {
            super(null, 0, 0, null);
            this.uris = uris;
            this.nsfwTags = nsfwTags;
        }

        /**
         * Reads the superclass fields, then uris, then tags, in the same order writeToParcel
         * writes them; changing one order without the other breaks unparceling.
         */
        protected JobResults(Parcel source) {
            super(source);
            this.uris = source.createTypedArrayList(Uri.CREATOR);
            this.nsfwTags = source.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeTypedList(this.uris);
            dest.writeStringList(this.nsfwTags);
        }
    }

    /**
     * One-shot handoff between a callback and a polling loop. Only done is atomic; value and error
     * are set before done, so callers read them after isDone returns true.
     */
    public static class ResultHolder<T> {
        AtomicBoolean done = new AtomicBoolean(false);
        T value;
        Exception error;

        public Exception getError() {
            return error;
        }

        public T getValue() {
            return value;
        }

        public boolean isDone() {
            return done.get();
        }

        /**
         * True whenever no error is set, including before completion, so it only means something
         * after isDone.
         */
        public boolean isSuccess() {
            return error == null;
        }

        public void fail(Exception error) {
            this.error = error;
            value = null;
            done.set(true);
        }

        /**
         * complete(null) still counts as success.
         */
        public void complete(T value) {
            this.value = value;
            error = null;
            done.set(true);
        }
    }

    public static class LimitReachedException extends Exception {
        private static final long serialVersionUID = 1L;

        public LimitReachedException(String message) {
            super(message);
        }
    }

    public static class GenerationFailedException extends Exception {
        private static final long serialVersionUID = 1L;

        public GenerationFailedException(String message) {
            super(message);
        }
    }

    public static class RunpodException extends Exception {
        private static final long serialVersionUID = 1L;

        public RunpodException(String message, Exception exception) {
            super(message, exception);
        }
    }

    public static class JobInputException extends Exception {
        private static final long serialVersionUID = 1L;

        public JobInputException(String message) {
            super(message);
        }
    }

    /**
     * Subtype of TranslationException, so a catch of TranslationException also covers
     * unsupported-language and detection failures.
     */
    public static class LanguageNotSupportedException extends TranslationException {
        private static final long serialVersionUID3 = 1L;

        public LanguageNotSupportedException(String message) {
            super(message, null);
        }
    }

    public static class LanguageDetectionException extends TranslationException {
        private static final long serialVersionUID2 = 1L;

        public LanguageDetectionException(String message, Exception exception) {
            super(message, exception);
        }
    }

    public static class TranslationException extends Exception {
        private static final long serialVersionUID = 1L;

        public TranslationException(String message, Exception exception) {
            super(message, exception);
        }
    }

    public static class FirestoreException extends Exception {
        private static final long serialVersionUID = 1L;

        public FirestoreException(Exception exception) {
            super(exception);
        }
    }
}
