// Stand-in for the Google+ API's Person (see Plus.java): an empty profile.
package com.google.api.services.plus.model;

public class Person {
}
