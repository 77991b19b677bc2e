package com.calvatro.soa.example;

public class SoaExample {
    public static void main(String[] args) throws Exception {
        System.out.println("example");
    }
}
