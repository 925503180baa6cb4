package br.com.dornevex.radio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExternalLinksTest {
    @Test
    public void ignoresUnlistedSchemesAndReportsAFailedLaunch() {
        List<String> launched = new ArrayList<>();
        List<String> unavailable = new ArrayList<>();
        // The add returns true, so the launcher returns false and every launch looks failed. The
        // javascript target never reaches it, while the uppercase TEL scheme is accepted and then
        // reported as unavailable.
        ExternalLinks links = new ExternalLinks(target -> !launched.add(target), unavailable::add);
        links.open("javascript:alert(1)");
        links.open("TEL:+551130000000");
        assertEquals(List.of("TEL:+551130000000"), launched);
        assertEquals(List.of("TEL:+551130000000"), unavailable);
    }
}
