package com.renrolio.optclproject.Activity.networkcalls;

/**
 * Receives the reply body of a request sent through ApiRequests.
 */
public interface StringCallback {
  void onResult(String result);
}
