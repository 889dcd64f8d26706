package de.elsabex.mobile.data;

/**
 * Time base class
 */
public abstract class BaseWorkload {
    /**
     * Get the worktime, notification worktime, maximum worktime, overtime and target worktime
     */
    public abstract TimeSpan getWorktime();
    public abstract TimeSpan getNotificationWorktime();
    public abstract TimeSpan getMaxWorktime();
    public abstract TimeSpan getOvertime();
    public abstract TimeSpan getTargetWorktime();
    /** Get the workload for worktime, notification worktime and maximum worktime,
     * related to the target worktime
     */
    public double getWorkload() {
        // Worktime is compared with the target in whole seconds; for example, 27000 s of work
        // against a 36000 s target gives 75.0.
        return getPercentage4Time(this.getWorktime().TotalSeconds(), this.getTargetWorktime().TotalSeconds());
    }
    public double getNotificationWorkload() {
        return getPercentage4Time(this.getNotificationWorktime().TotalSeconds(), this.getTargetWorktime().TotalSeconds());
    }
    public double getMaxWorkload() {
        return getPercentage4Time(this.getMaxWorktime().TotalSeconds(), this.getTargetWorktime().TotalSeconds());
    }

    /**
     * calculate the percentage for two given times
     * @param time element
     * @param referenceTime reference element
     * @return percentage of time, related to the referenceTime
     */
    private double getPercentage4Time(long time, long referenceTime){
        // A target of zero or less gives 0.0 instead of dividing by zero, so a period with no
        // target always reads as 0 %.
        double result = 0.0;
        if(referenceTime > 0)
            result = time*100.0/referenceTime;
        return result;
    }
}
