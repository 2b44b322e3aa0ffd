package com.velnenor.swiqisettingsservice;

interface ISwiqiSettingsService {
    int getMode();
    void setMode(int aMode);
}
