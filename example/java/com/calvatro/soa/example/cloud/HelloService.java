/*
 * Contract of the REST service: a plain hello reply and a repeated greeting returned as a Greeting
 * bean.
 */
package com.calvatro.soa.example.cloud;

/**
 * The service the example exports over REST and calls back.
 */
public interface HelloService {

    String hello(String name);

    Greeting greet(String name, int times);

    /**
     * Getter and setter bean that serializes to JSON; toString gives the printed form.
     */
    class Greeting {
        private String text;
        private int times;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }

        @Override
        public String toString() {
            return "Greeting(text=" + text + ", times=" + times + ")";
        }
    }
}
