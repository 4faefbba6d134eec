// Stand-in for the maker's messaging library.
package fr.aquasys.rabbitmq.api

trait Producer
