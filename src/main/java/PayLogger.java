class PayLogger {

    /**
     * Hands the exception on to ARLogger, which prints its stack trace to standard error.
     */
    static void log(Exception e){
        ARLogger.log(e);
    }

}
