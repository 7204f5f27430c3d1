/*
 * Scans candidates twice: first for the largest and smallest valid sizes, then, among sizes within
 * the long-edge cap, for the largest overall and the largest matching the largest valid size's
 * aspect.
 */
package games.crowbot.client;

/** Chooses an analysis photo size from candidate width/height pairs. */
final class NativeAnalysisPhotoPolicy {
    static final int JPEG_QUALITY = 85;
    static final int MAX_LONG_EDGE = 2048;

    private static boolean valid(int[] size) {
        return size != null && size.length == 2 && size[0] > 0 && size[1] > 0;
    }

    private static long pixels(int[] size) {
        // Widened to long so sizes such as 50000×50000 do not overflow int.
        return (long)size[0] * size[1];
    }

    private static boolean sameAspect(int[] first, int[] second) {
        // Cross-multiplies long and short edges so orientation is ignored, within 1%: 4000×3000
        // against 1536×2048 gives 6,144,000 on both sides.
        double left = (double)Math.max(first[0], first[1]) * Math.min(second[0], second[1]);
        double right = (double)Math.max(second[0], second[1]) * Math.min(first[0], first[1]);
        return Math.abs(left - right) <= Math.max(left, right) * 0.01;
    }

    /**
     * Returns the largest photo within the 2048 px cap that shares the aspect of the largest candidate,
     * else the largest fitting photo, else the smallest valid one; -1 if none is valid.
     */
    static int choose(int[][] candidates) {
        if(candidates == null) return -1;
        int largestValid = -1, smallestValid = -1, bestAspect = -1;
        for(int index = 0; index < candidates.length; ++index) {
            if(!valid(candidates[index])) continue;
            // Strict comparisons keep the earliest index among equal pixel counts.
            if(largestValid < 0 || pixels(candidates[index]) > pixels(candidates[largestValid])) largestValid = index;
            if(smallestValid < 0 || pixels(candidates[index]) < pixels(candidates[smallestValid])) smallestValid = index;
        }
        if(largestValid < 0) return -1;
        int bestFitting = -1;
        for(int index = 0; index < candidates.length; ++index) {
            if(!valid(candidates[index])) continue;
            if(Math.max(candidates[index][0], candidates[index][1]) > MAX_LONG_EDGE) continue;
            if(bestFitting < 0 || pixels(candidates[index]) > pixels(candidates[bestFitting])) bestFitting = index;
            if(sameAspect(candidates[index], candidates[largestValid])
                    && (bestAspect < 0 || pixels(candidates[index]) > pixels(candidates[bestAspect])))
                bestAspect = index;
        }
        // {4000,3000},{2048,1536},{1920,1080} returns 1; without the 2048×1536 entry, the
        // 1920×1080 one; if nothing fits, the smallest valid.
        return bestAspect >= 0 ? bestAspect : bestFitting >= 0 ? bestFitting : smallestValid;
    }
}
