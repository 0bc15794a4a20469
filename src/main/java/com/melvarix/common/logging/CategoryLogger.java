/*
 * Logger for one category path that sends every entry through the CoreLogger it was created from.
 */
package com.melvarix.common.logging;

class CategoryLogger extends LoggerBase {
    private final CoreLogger coreLogger;
    
    CategoryLogger(CoreLogger coreLogger, String category) {
        super(category);
        this.coreLogger = coreLogger;
    }
    
    @Override
    protected CoreLogger getCoreLogger() {
        return coreLogger;
    }
}
