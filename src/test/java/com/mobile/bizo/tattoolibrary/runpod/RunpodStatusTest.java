/*
 * Checks that RunpodStatus.PARSER reads a job status reply whose output is either an object with
 * "images" and "nsfw" lists or a bare list of images. It also checks that the parser yields null
 * when "id" or "status" is missing.
 */
package com.mobile.bizo.tattoolibrary.runpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mobile.bizo.tattoolibrary.AppTestRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class RunpodStatusTest {

    @Test
    public void readsBothOutputForms() {
        RunpodStatus done = RunpodStatus.PARSER.parseObjectString("{\"id\":\"job-1\",\"status\":\"COMPLETED\",\"delayTime\":40,"
                + "\"executionTime\":900,\"output\":{\"images\":[\"aW1n\",\"aW1nMg==\"],\"nsfw\":[\"neutral\",\"hard\"]}}");
        assertEquals("job-1", done.id);
        assertEquals(RunpodStatus.JobState.COMPLETED, done.getState());
        assertEquals(900, done.executionTime);
        assertEquals(Arrays.asList("aW1n", "aW1nMg=="), done.images);
        // Ratings follow the nsfw list by index, so index 1 maps to "hard" here.
        assertEquals(RunpodStatus.HARD, done.getRating(1));

        RunpodStatus plain = RunpodStatus.PARSER.parseObjectString("{\"id\":\"job-2\",\"status\":\"IN_PROGRESS\",\"output\":[\"aW1n\"]}");
        assertEquals(RunpodStatus.JobState.IN_PROGRESS, plain.getState());
        assertEquals(Arrays.asList("aW1n"), plain.images);
        // The bare-list form carries no nsfw list, yet index 0 still rates as NEUTRAL.
        assertEquals(RunpodStatus.NEUTRAL, plain.getRating(0));
    }

    @Test
    public void rejectsRepliesWithoutIdOrStatus() {
        assertNull(RunpodStatus.PARSER.parseObjectString("{\"status\":\"COMPLETED\",\"output\":[]}"));
        // Each reply lacks just one of the two fields, so either one missing is enough to reject
        // it.
        assertNull(RunpodStatus.PARSER.parseObjectString("{\"id\":\"job-3\"}"));
    }
}
