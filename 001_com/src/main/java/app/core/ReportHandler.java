package app.core;

public interface ReportHandler {
    void handle(ReportPacker report);
}
