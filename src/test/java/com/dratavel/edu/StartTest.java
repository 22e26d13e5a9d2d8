package com.dratavel.edu;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class StartTest
{
  @BeforeClass
  public static void stub() throws Exception { AppHost.startStub(); }

  @AfterClass
  public static void stop() { AppHost.stopStub(); }

  @Test
  public void newDeviceOpensThePickerMenu() throws Exception
  {
    AppHost.device( "new-device-1" );
    Activity menu = AppHost.launch( null );
    assertTrue( menu instanceof V2MenuViewActivity );
    assertEquals( "s-dratavel", StartActivity.gAppCode );
  }
}
