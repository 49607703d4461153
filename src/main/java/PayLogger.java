class PayLogger {

    /**
     * Every call throws UnsupportedOperationException rather than recording anything.
     */
    static void log(Exception e){
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
