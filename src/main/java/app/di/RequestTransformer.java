package app.di;

import transport.Request;

/**
 * Implementations supply both a scanner factory and a request conversion.
 */
public interface RequestTransformer {
    NumericKeyListener createScanner(ScannerConfig scannerConfig);

    Request convertRequest(Request request);
}
